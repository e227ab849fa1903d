/*
 * Carries a numeric status and, for tag errors, the tag's own error code, with a readable message
 * built by describe. Negative statuses come from the SDK itself, positive ones mirror status bytes
 * from the reader, and 0 reads as OK. The two numeric constructors derive the message from the
 * codes. The String constructor keeps the caller's text and sets the tag error to 0.
 */
package in.mitazo.ucr10;

import java.util.Locale;

/**
 * A reader status or SDK-side error, as a typed exception.
 * {@link #getMessage} carries readable text, so {@code Throwable.getMessage()} works as-is.
 */
public class Ucr10Exception extends Exception {

    // SDK-side (never sent by the reader)
    public static final int NOT_OPEN = -1;
    public static final int NO_PERMISSION = -2;
    public static final int BUSY = -3;            // inventory already running
    public static final int INVALID_ARGUMENT = -4;

    // Tag layer (0x05–0x0C, 0x10–0x14)
    public static final int WRONG_ACCESS_PASSWORD = 0x05;
    public static final int WRONG_KILL_PASSWORD = 0x09;
    public static final int ZERO_KILL_PASSWORD = 0x0A;
    public static final int UNSUPPORTED_BY_TAG = 0x0B;
    public static final int ZERO_ACCESS_PASSWORD = 0x0C;
    public static final int WORDS_LOCKED = 0x10;
    public static final int LOCK_FAILED = 0x11;
    public static final int ALREADY_LOCKED = 0x12;
    /** Setting applied but not saved (valid until the reader is unplugged). */
    public static final int NOT_SAVED = 0x13;
    public static final int SETTING_REJECTED = 0x14;

    // Reader layer
    public static final int ANTENNA_ERROR = 0xF8;
    public static final int OPERATION_FAILED = 0xF9;
    public static final int WEAK_LINK = 0xFA;     // tag found, signal too weak
    public static final int NO_TAG = 0xFB;
    public static final int TAG_ERROR = 0xFC;     // details in getTagError()
    public static final int LENGTH_ERROR = 0xFD;
    public static final int ILLEGAL_COMMAND = 0xFE;
    public static final int PARAMETER_ERROR = 0xFF;

    // The reader did not answer.
    public static final int NO_REPLY = 0x30;

    private final int status;
    private final int tagError;

    public Ucr10Exception(int status) {
        this(status, 0);
    }

    /**
     * tagError appears in the message only when status is TAG_ERROR; for any other status it is
     * stored, but describe ignores it.
     */
    public Ucr10Exception(int status, int tagError) {
        super(describe(status, tagError));
        this.status = status;
        this.tagError = tagError;
    }

    public Ucr10Exception(int status, String message) {
        super(message);
        this.status = status;
        this.tagError = 0;
    }

    /** The status: a reader status byte or one of the negative SDK-side codes. */
    public int getStatus() {
        return status;
    }

    /** For {@link #TAG_ERROR}: the error the tag answered with. 0 otherwise. */
    public int getTagError() {
        return tagError;
    }

    /**
     * Public and static, so callers can turn a status into text without building an exception.
     */
    public static String describe(int status, int tagError) {
        switch (status) {
            case 0x00: return "OK";
            case NOT_OPEN: return "reader not open";
            case NO_PERMISSION: return "no USB permission for the UCR10";
            case BUSY: return "an inventory is running";
            case INVALID_ARGUMENT: return "invalid argument";

            case WRONG_ACCESS_PASSWORD: return "wrong access password";
            case WRONG_KILL_PASSWORD: return "wrong kill password";
            case ZERO_KILL_PASSWORD: return "kill password can't be all zeros";
            case UNSUPPORTED_BY_TAG: return "the tag doesn't support this command";
            case ZERO_ACCESS_PASSWORD: return "this command needs a non-zero access password";

            // 0x0D, 0x0E and 0x19 have text here but no named constant.
            case 0x0D: return "the tag is read-protected";
            case 0x19: return "the tag doesn't support this command, or it needs a non-zero access password";
            case 0x0E: return "the tag isn't read-protected";
            case WORDS_LOCKED: return "some words are locked";
            case LOCK_FAILED: return "lock failed";
            case ALREADY_LOCKED: return "already locked";
            case NOT_SAVED: return "setting not saved (valid until the reader is unplugged)";
            case SETTING_REJECTED: return "the reader couldn't apply that setting";

            case ANTENNA_ERROR: return "antenna check failed";
            case OPERATION_FAILED: return "operation failed";
            case WEAK_LINK: return "tag found but the link was too weak — move closer";
            case NO_TAG: return "no tag found";
            case TAG_ERROR: return "tag error: " + tagErrorText(tagError);
            case LENGTH_ERROR: return "command length error";
            case ILLEGAL_COMMAND: return "the reader doesn't know this command";
            case PARAMETER_ERROR: return "invalid parameter";
            // NO_REPLY (0x30) lies outside the tag and reader ranges listed above and gets its own
            // text.
            case NO_REPLY:
                return "no reply from the reader";
            default:
                // An unknown code prints as two hex digits of its low byte; for example, status
                // 0x42 gives "error 0x42".
                return String.format(Locale.US, "error 0x%02X", status & 0xFF);
        }
    }

    private static String tagErrorText(int e) {
        // Only the low byte selects the text, so 0x103 reads the same as 0x03, and any code not
        // listed reads as unspecified.
        switch (e & 0xFF) {
            case 0x03: return "address out of range for this tag";
            case 0x04: return "memory is locked";
            case 0x0B: return "not enough power to write — move closer";
            case 0x0F: return "not supported by this tag";
            default: return "unspecified";
        }
    }
}
