package com;

import java.nio.ByteBuffer;

/**
 * STAND-IN: this class holds NO data. The original hides an embedded resource (the html5/jws.js
 * client script); this stand-in only keeps the names RequestRouter reads. getText() is empty and
 * data is null, so RequestRouter.initialize() does not write jws.js.
 */
public final class enzip
{
    public static ByteBuffer data = null;

    public static String getText()
    {
        return "";
    }
}
