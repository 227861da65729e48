package nl.evsalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for an NFC sticker (an NDEF-formatted Type 2 tag over NFC-A, such as an NTAG213) and
 * the phone's NFC service that talks to it: the sticker's NDEF content is held in memory; tap()
 * hands the sticker to the reader-mode callback the app enabled, as the phone does when it
 * touches the sticker, and the app's Ndef connection then reads and writes that content.
 * leaveAfterWrite plays the sticker taken away as soon as a write has gone through.
 */
public final class Sticker implements INfcTag {
    private static int handles;
    private final byte[] id;
    public NdefMessage content;
    public int writes;
    public boolean leaveAfterWrite;
    private boolean present;

    public Sticker(byte[] id, NdefMessage content) {
        this.id = id;
        this.content = content;
    }

    public void tap(Context context) {
        present = true;
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x44, 0 });
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, content);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(id, new int[] { TagTechnology.NFC_A, TagTechnology.NDEF },
                new Bundle[] { nfcA, ndef }, ++handles, 0, this);
        // Robolectric's BasicTagTechnology only flags connect(); the connected technology that
        // Ndef's reads and writes check is set here, as the NFC service sets it on connect.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag);
        Host.idle();
    }

    @Override public int connect(int handle, int technology) { return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_CONNECT; }
    @Override public int reconnect(int handle) { return ErrorCodes.SUCCESS; }
    @Override public int[] getTechList(int handle) { return new int[] { TagTechnology.NFC_A, TagTechnology.NDEF }; }
    @Override public boolean isNdef(int handle) { return true; }
    @Override public boolean isPresent(int handle) { return present; }
    @Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) { return null; }
    @Override public NdefMessage ndefRead(int handle) { return present ? content : null; }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        if (!present) return ErrorCodes.ERROR_IO;
        content = message;
        writes++;
        present = !leaveAfterWrite;
        return ErrorCodes.SUCCESS;
    }

    @Override public int ndefMakeReadOnly(int handle) { return ErrorCodes.ERROR_IO; }
    @Override public boolean ndefIsWritable(int handle) { return true; }
    @Override public int formatNdef(int handle, byte[] key) { return ErrorCodes.ERROR_IO; }
    @Override public Tag rediscover(int handle) { return null; }
    @Override public int setTimeout(int technology, int timeout) { return ErrorCodes.SUCCESS; }
    @Override public int getTimeout(int technology) { return 0; }
    @Override public void resetTimeouts() {}
    @Override public boolean canMakeReadOnly(int type) { return false; }
    @Override public int getMaxTransceiveLength(int technology) { return 253; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
    @Override public IBinder asBinder() { return null; }
}
