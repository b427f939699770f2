final class PlatformRequestTask implements Runnable
{
	public final void run()
	{
		// A failed request is ignored and leaves the flag unchanged.
		try
		{
			// toggle the flag when the platform must exit before handling the request
			if( GloftCCAF.instance.platformRequest( LinkScreen.url ) )
			GameCanvas.loopFlags ^= 1;
		}
		catch( Exception exception )
		{ } 
	}

}
