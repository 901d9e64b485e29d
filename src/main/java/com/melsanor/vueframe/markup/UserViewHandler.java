/*
 * Converts a Hashtable of UserViewRecord keyed by view name to bytes and back: an int count, then
 * per record an int, a string and an int. Both directions use null for an empty table and for a
 * failure, so an empty table round-trips to null rather than to an empty table.
 */
package com.melsanor.vueframe.markup;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.MarkupEntityReader;
import com.melsanor.markupbean.UserDataHandler;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.markup.userview.UserViewRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is responsible for serializing / de-serializing the
 * table of UserView entries keyed by name.
 */
public class UserViewHandler implements UserDataHandler {

    public UserViewHandler() {}

    @Override
    public Object deserialize(byte[] param) {
        ConvertedInputStream wis = new ConvertedInputStream(new ByteArrayInputStream(param));
        try {
            int size = wis.readInt();
            // A stored count of zero yields null rather than an empty table.
            if (size == 0) return null;

            Hashtable table = new Hashtable();
            int id, type;
            String name;

            for (int i = 0; i < size; ++i) {
                id = wis.readInt();
                name = MarkupEntityReader.readString(wis, true);
                type = wis.readInt();
                // Entries are keyed by name, so a repeated name keeps only the last record read.
                table.put(name, new UserViewRecord(name, id, type));
                Messages.debugMsg("Read in User View " + name + " id: " + type);
            }

            return table;
        } catch (IOException e) {
            Messages.debugMsg("Error while reading in user defined views", e);
            // Records read before the error are discarded with the partial table.
            return null;
        }
    }

    @Override
    public byte[] serialize(Object data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ConvertedOutputStream wos = new ConvertedOutputStream(baos, false);

        // Non-Hashtable input, including null, produces null rather than an empty byte array.
        if (data == null || !(data instanceof Hashtable)) return null;
        Hashtable table = (Hashtable) data;

        UserViewRecord uv;
        int size = table.size();
        if (size == 0) return null;
        try {
            wos.writeInt(size);

            // Each record is written as id, name, then view id; deserialize reads the same order
            // into UserViewRecord(name, page, stateId).
            for (Enumeration views = table.elements(); views.hasMoreElements();) {
                uv = (UserViewRecord) views.nextElement();
                wos.writeInt(uv.getPage());
                MarkupEntityReader.writeString(wos, uv.getName(), true);
                wos.writeInt(uv.getStateId());
            }

            return baos.toByteArray();
        } catch (IOException e) {
            Messages.debugMsg("Error while writing out user defined views", e);
            return null;
        }
    }
}
