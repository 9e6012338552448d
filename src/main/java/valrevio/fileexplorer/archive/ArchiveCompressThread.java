/*
 * Worker thread type whose process step does no work and reports success.
 */
package valrevio.fileexplorer.archive;

import valrevio.base.packages.threads.ZeroBaseThread;

public class ArchiveCompressThread extends ZeroBaseThread
{
	@Override
	public boolean runProcess()
	{
		
		return true;
	}
}
