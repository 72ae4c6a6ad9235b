/*
 * Streams one file as a multipart/form-data body. writeTo writes a part header naming the field
 * "uploaded" and the file, then the file bytes, then the closing boundary, and finally deletes the
 * file.
 */
package com.ralvevo.themepark;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

final class MultipartFileEntity extends FileEntity
{
    final NetworkClient owner;

    public MultipartFileEntity(NetworkClient client, File file)
    {
        // The boundary declared here, *****, must match the markers written in writeTo.
        super(file, "multipart/form-data;boundary=*****");
        owner = client;
    }

    @Override
    public boolean isRepeatable()
    {
        // Reports false because writeTo deletes the file, so the body can be produced only once.
        return false;
    }

    @Override
    public final void writeTo(OutputStream s) throws IOException
    {
        byte buffer[] = (new StringBuffer()).append("--*****\r\n").append("Content-Disposition: form-data; name=\"uploaded\"").append("; filename=\"" + file.getName() + "\"\r\n").append("\r\n").toString().getBytes();
        s.write(buffer, 0, buffer.length);
        super.writeTo(s);
        buffer = (new StringBuffer()).append("\r\n--*****--\r\n").toString().getBytes();
        s.write(buffer, 0, buffer.length);
        file.delete();
    }
}
