/*
 * Packs an intent's action and extras, together with a type tag, into a byte array, and rebuilds
 * an IntentMessage from such bytes. toByte uses DataOutputStream to write the tag, the action and
 * an extra count, then for each extra its key, a type name and the value. fromBytes reads the same
 * fields back in the same order with DataInputStream. Only int, long, float, double, boolean and
 * String extras survive the round trip, so both methods must change together whenever the format
 * changes.
 */
package com.velnenor.ippo.common;

import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IntentMessage {
    /**
     * Tag values for mType; the constructor and fromBytes accept any string and check against
     * neither.
     */
    public static final String TYPE_LOCAL_BROADCAST = "localBroadcast";
    public static final String TYPE_PENDING_INTENT = "pendingIntent";

    private Intent mMessage;
    private String mType;

    public IntentMessage(String type, Intent message) {
        mMessage = message;
        mType = type;
    }

    /**
     * Returns an empty array if writing fails, for example when a string encodes to more than
     * 65535 bytes, which writeUTF rejects with an IOException. The type and action must not be
     * null, since writeUTF throws NullPointerException on null.
     */
    public byte[] toByte() {
        byte[] result;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);

            daos.writeUTF(mType);
            daos.writeUTF(mMessage.getAction());
            Bundle bundle = mMessage.getExtras();

            if (bundle == null) {
                daos.writeLong(0);
            } else {
                // The count is written before the entries, and every key below writes exactly one
                // entry, so the reader's loop stays in step. Example: one extra "points"=5 gives
                // count 1, then "points", "Integer" and the four-byte int 5.
                daos.writeLong(bundle.size());
                for (String key : bundle.keySet()) {
                    daos.writeUTF(key);
                    Object obj = bundle.get(key);

                    if (obj instanceof Integer) {
                        daos.writeUTF(Integer.class.getSimpleName());
                        daos.writeInt((int) obj);
                    } else if (obj instanceof Long) {
                        daos.writeUTF(Long.class.getSimpleName());
                        daos.writeLong((long) obj);
                    } else if (obj instanceof Float) {
                        daos.writeUTF(Float.class.getSimpleName());
                        daos.writeFloat((float) obj);
                    } else if (obj instanceof Double) {
                        daos.writeUTF(Double.class.getSimpleName());
                        daos.writeDouble((double) obj);
                    } else if (obj instanceof Boolean) {
                        daos.writeUTF(Boolean.class.getSimpleName());
                        daos.writeBoolean((boolean) obj);
                    } else if (obj instanceof String) {
                        daos.writeUTF(String.class.getSimpleName());
                        daos.writeUTF((String) obj);
                    } else {
                        // Other types and null go as an empty type name with no value, which
                        // fromBytes skips.
                        daos.writeUTF("");
                    }
                }
            }
            // Closing flushes the data stream before the bytes are copied out of baos.
            daos.close();
            result = baos.toByteArray();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = new byte[0];
        }
        return result;
    }

    /**
     * Returns null on any IOException, including EOFException on truncated input, so the empty
     * array that toByte gives on failure comes back here as null.
     */
    public static IntentMessage fromBytes(byte[] bytes) {
        IntentMessage message;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dais = new DataInputStream(bais);

            Intent intent = new Intent();
            String type = dais.readUTF();
            intent.setAction(dais.readUTF());
            long numberOfExtras = dais.readLong();

            for (long i = 0; i < numberOfExtras; i++) {
                String key = dais.readUTF();
                String clazzName = dais.readUTF();

                // The names compared are the getSimpleName values that toByte wrote; an unknown
                // name reads no value and drops that extra.
                if (clazzName.equals(Integer.class.getSimpleName())) {
                    intent.putExtra(key, dais.readInt());
                } else if (clazzName.equals(Long.class.getSimpleName())) {
                    intent.putExtra(key, dais.readLong());
                } else if (clazzName.equals(Float.class.getSimpleName())) {
                    intent.putExtra(key, dais.readFloat());
                } else if (clazzName.equals(Double.class.getSimpleName())) {
                    intent.putExtra(key, dais.readDouble());
                } else if (clazzName.equals(Boolean.class.getSimpleName())) {
                    intent.putExtra(key, dais.readBoolean());
                } else if (clazzName.equals(String.class.getSimpleName())) {
                    intent.putExtra(key, dais.readUTF());
                }
            }
            message = new IntentMessage(type, intent);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            message = null;
        }
        return message;
    }

    public String getType() {
        return mType;
    }

    public Intent getIntent() {
        return mMessage;
    }
}
