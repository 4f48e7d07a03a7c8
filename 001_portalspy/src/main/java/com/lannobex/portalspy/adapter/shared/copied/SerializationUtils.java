package com.lannobex.portalspy.adapter.shared.copied;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Plain Java serialization: the format of the adapters' responses and of the client's stored objects.
 */
public class SerializationUtils
{
    /** What may be read back: the JDK's types and Siterise's own (a certificate resolves to the JDK's X.509 class) */
    private static final ObjectInputFilter READABLE_TYPES = ObjectInputFilter.Config.createFilter(
        "java.**;com.lannobex.portalspy.**;sun.security.x509.X509CertImpl;!*");

    public static byte[] serialize(Object obj)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeTo(obj, baos);
        return baos.toByteArray();
    }

    public static void serializeToFile(Object obj, File file)
        throws IOException
    {
        writeTo(obj, new BufferedOutputStream(new FileOutputStream(file)));
    }

    public static Object deserialize(byte[] bytes)
        throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        in.setObjectInputFilter(READABLE_TYPES);
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    private static void writeTo(Object obj, OutputStream os)
        throws IOException
    {
        ObjectOutputStream out = new ObjectOutputStream(os);
        try {
            out.writeObject(obj);
        } finally {
            out.close();
        }
    }
}
