/*
 * Declares a boolean verification of a secret, given a file name.
 */
package ralradex.tools;

public interface ISecretFileGenerator {

    boolean verifySecret(String filename);

}
