/**
 * Runs the subclass's execute body with optional listener callbacks: onStart before it,
 * onLoadComplete after it returns, or onError with any Exception it throws, which run catches. A
 * listener set after run begins misses the callbacks already passed.
 */
class BackgroundTask implements Runnable
{
	protected final AppController owner;

	private CacheListener listener;

	public BackgroundTask(AppController owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		try
		{
            if (this.listener != null)
            {
                this.listener.onStart();
            }
            
			execute();
			
            if (this.listener != null)
            {
                this.listener.onLoadComplete();
            }
		}
		catch (Exception ex)
		{
            /* report the failure to the listener */
            if (this.listener != null)
            {
                this.listener.onError(ex);
            }
		}
	}

	/**
	 * Does nothing by default; subclasses supply the work.
	 */
	protected void execute()
    {
	}

	public final void setListener(CacheListener l)
	{
		this.listener = l;
	}
}
