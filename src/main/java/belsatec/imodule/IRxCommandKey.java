/*
 * Marks the keys under which commands are registered in RxCommandExecutor; the enums of
 * RxCommandKey implement it.
 */
package belsatec.imodule;

public interface IRxCommandKey {

}
