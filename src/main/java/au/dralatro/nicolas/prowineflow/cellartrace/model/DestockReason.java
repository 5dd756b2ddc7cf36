package au.dralatro.nicolas.prowineflow.cellartrace.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A reason for taking boxes out of stock or sending pallets. When requiresClient is set the
 * destock screens insist on a client.
 */
public final class DestockReason {

    /** Never null: the destock screens call isEmpty() on it directly. */
    @NonNull
    public final String name;
    public final boolean requiresClient;

    public DestockReason(@Nullable String name, boolean requiresClient) {
        this.name = name == null ? "" : name.trim();
        this.requiresClient = requiresClient;
    }
}
