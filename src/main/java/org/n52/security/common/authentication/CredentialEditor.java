/*
 * Parses user,password text into a PasswordCredential; the split limit of two keeps later commas
 * in the password, so u,a,b gives password a,b.
 */
package org.n52.security.common.authentication;

/**
 * Builds a {@link PasswordCredential} from its field values.
 */
public class CredentialEditor {
    private String[] mFieldValues;

    /**
     * @param pFieldValues the user name and the password, separated by the first comma
     */
    public void setFieldValues(String pFieldValues) {
        mFieldValues = pFieldValues.split(",", 2);
    }

    public Credential getCredential() {
        return new PasswordCredential(mFieldValues[0], mFieldValues[1]);
    }
}
