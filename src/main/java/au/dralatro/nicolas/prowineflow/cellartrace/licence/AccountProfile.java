/*
 * Mutable holder for one account whose fields all start as "" rather than null. copy duplicates it
 * field by field; since strings are immutable, reassigning a field on one profile never changes
 * the other.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.licence;

/** The customer account details and licence. */
public final class AccountProfile {
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public String phoneDialCode = "";
    public String phone = "";
    public String jobFunction = "";
    public String street = "";
    public String region = "";
    public String postCode = "";
    public String country = "";
    public String licence = "";

    public AccountProfile copy() {
        AccountProfile copy = new AccountProfile();
        copy.firstName = firstName;
        copy.lastName = lastName;
        copy.email = email;
        copy.phoneDialCode = phoneDialCode;
        copy.phone = phone;
        copy.jobFunction = jobFunction;
        copy.street = street;
        copy.region = region;
        copy.postCode = postCode;
        copy.country = country;
        copy.licence = licence;
        return copy;
    }
}
