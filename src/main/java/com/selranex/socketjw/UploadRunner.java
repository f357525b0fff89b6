package com.selranex.socketjw;

import com.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

/**
 * Runs one upload POST on its own thread (UploadListHandler.handle starts it): finds the upload
 * folder rule of the request and hands the request to UploadListHandler.handleUpload, which reads
 * the body chunks as they arrive.
 */
public final class UploadRunner implements Runnable
{
    private final ChannelHandlerContext ctx;
    private final HttpRequest request;
    private final String path;
    private final String tab;

    public UploadRunner(ChannelHandlerContext ctx, HttpRequest request, String path, String tab)
    {
        this.ctx = ctx;
        this.request = request;
        this.path = path;
        this.tab = tab;
    }

    @Override
    public void run()
    {
        try {
            Object[] cintl = RequestRelay.lookupClientInfo(ctx, request);
            UploadListHandler.handleUpload(ctx, request, path, cintl, tab);
        } catch (Exception e) {
            Log.log(e);
            org.jboss.netty.a.a.a.FileServerHandler.sendStatusError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "Upload failed");
        }
    }
}
