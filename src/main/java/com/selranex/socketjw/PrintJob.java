package com.selranex.socketjw;

/**
 * The print job poller of one computer's print folder (&lt;basePath&gt;/prints/&lt;computer&gt;/),
 * shared by the sessions attached to it. Only the members SessionLauncher uses are declared; the
 * print work is not built: SessionLauncher starts it only when NSIOServer.printJobsEnabled, which
 * nothing sets, and disable_print_polling=false, and the code does not show what the print server
 * answers at that folder.
 */
final class PrintJob implements Runnable
{
    PrintJob(String basePath, Session client, String computerName, boolean print, String basePrintPath)
    {
        throw new UnsupportedOperationException("print job polling not built yet");
    }

    void attach(Session client, boolean print)
    {
        throw new UnsupportedOperationException("print job polling not built yet");
    }

    void detach(Session client)
    {
        throw new UnsupportedOperationException("print job polling not built yet");
    }

    @Override
    public void run()
    {
        throw new UnsupportedOperationException("print job polling not built yet");
    }
}
