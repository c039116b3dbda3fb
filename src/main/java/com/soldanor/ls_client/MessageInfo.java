package com.soldanor.ls_client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The <code>MessageInfo</code> class represents a message that a user wishes to
 * send to the server.
 */
public class MessageInfo {

    /**
     * Reserved sequence token name for asynchronous messages.
     * 
     * @see #MessageInfo(String message, String sequence)
     * @see #MessageInfo(String message, String sequence, int delayTimeout)
     */
    public static final String UNORDERED_MESSAGES = "UNORDERED_MESSAGES";

    /**
     * Message for the exception thrown when message is null.
     */
    private final static String noMessage = "Message cannot be null";

    private final static String wrongSeqName = "Sequence name can only contain alphanumeric characters and/or underscores and can't be null nor an empry string";

    /**
     * Regular expression used to check sequence correctness
     */
    private static final Pattern ext_alpha_numeric = Pattern.compile("^[a-zA-Z0-9_]*$");


    private String message;
    private String sequence;
    /**
     * -1 is the value used when no timeout is given, as in the two-argument constructor.
     */
    private int delayTimeout=-1;

    /**
     * Constructs a <code>MessageInfo</code> instance with the given data.
     * 
     * @param message
     *            A String to be sent to the server. Cannot be null, otherwise
     *            an <code>IllegalArgumentException</code> is thrown.
     * @param sequence
     *            The name of a sequence for the message. A sequence is used to
     *            enforce message ordering; messages sent to the server belonging
     *            to the same sequence will be guaranteed to be processed following
     *            their order of sending.<br>To use asynchronous messages, this 
     *            parameter must be set to {@link #UNORDERED_MESSAGES}. Cannot be 
     *            {@code null} or empty, and must only contain alphanumeric characters and/or 
     *            underscores, otherwise an <code>IllegalArgumentException</code> 
     *            is thrown.
     * @param delayTimeout
     *            An integer representing a timeout for the message, expressed
     *            in milliseconds.
     * @exception IllegalArgumentException
     *                if one or more of the parameters are invalid, as detailed
     *                above.
     */
    public MessageInfo(String message, String sequence, int delayTimeout) {
        // The sequence is checked first, so a call with both a bad sequence and a null message
        // reports the sequence error.
        validateSequence(sequence);
        // Check message
        if(message==null) throw new IllegalArgumentException(noMessage);
        this.message = message;
        this.sequence = sequence;
        this.delayTimeout = delayTimeout;
    }

    /**
     * Constructs a <code>MessageInfo</code> instance with the given data.
     * 
     * @param message
     *            A String to be sent to the server. Cannot be null, otherwise an
     *            <code>IllegalArgumentException</code> is thrown.
     * @param sequence
     *            The name of a sequence for the message. A sequence is used to
     *            enforce message ordering; messages sent to the server belonging
     *            to the same sequence will be guaranteed to be processed
     *            following their order of sending.<br>
     *            To use asynchronous messages, this parameter must be set to
     *            {@link #UNORDERED_MESSAGES}. Cannot be {@code null} or empty,
     *            and must only contain alphanumeric characters and/or
     *            underscores, otherwise an <code>IllegalArgumentException</code>
     *            is thrown.
     * @exception IllegalArgumentException
     *                if one or more of the parameters are invalid, as detailed
     *                above.
     */
    public MessageInfo(String message, String sequence) {
        this(message, sequence, -1);
    }

    private static void validateSequence(String sequence) {
        if(sequence==null || sequence.equals("")) throw new IllegalArgumentException(wrongSeqName);
        Matcher seqMatcher = ext_alpha_numeric.matcher(sequence);
        if(!seqMatcher.matches()) throw new IllegalArgumentException(wrongSeqName);
    }

    /**
     *
     * @return debug string.
     */
    public String toString() {
        // Used only for debug output. The message text comes last, so any "/" inside it doesn't
        // shift the sequence and timeout fields.
        return sequence+"/"+delayTimeout+"/"+message;
    }

    /**
     * Getter for delay timeout.
     *
     * @return the delay timeout.
     */
    public int getDelayTimeout() {
        return delayTimeout;
    }

    /**
     * Getter for sequence.
     *
     * @return the sequence.
     */
    public String getSequence() {
        return sequence;
    }

    /**
     * Getter for message.
     *
     * @return the message.
     */
    public String getMessage() {
        return message;
    }
}
