/*
 * Declares runProcess, the work ZeroBaseThread runs; true means success.
 */
package valrevio.base.packages.threads;

public interface ZeroBaseThreadInterface
{
	boolean runProcess();
}
