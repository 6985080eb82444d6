/*
 * Thrown at login when an Active Directory user belongs to no AD group that is mapped to a group
 * of the program, so the user gets no memberships.
 */
package vallanix.admin.resource;

public class InCorrectGroupException extends Exception {

  private static final long serialVersionUID = 1L;

  public InCorrectGroupException(String message) {
    super(message);
  }
}
