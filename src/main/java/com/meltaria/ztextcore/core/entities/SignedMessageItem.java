/*
 * Carries one message's record together with its signing and encryption state, filled through
 * setters and read back through getters. The address, message hash and core message start empty,
 * and their setters turn null into an empty string, so their getters never return null. The three
 * type flags are independent booleans, and nothing here keeps them mutually exclusive, so callers
 * decide which combination a message carries. toString renders most fields as a multi-line dump.
 */
package com.meltaria.ztextcore.core.entities;

public final class SignedMessageItem
{
    /**
     * The ids and the date start at zero until set, and messageDate is stored exactly as passed,
     * with no unit conversion.
     */
    private int rowId = 0;
    private long msgId = 0;
    private int boxId = 0;
    private long messageDate = 0;
    private String address = "";
    private boolean typeSignedMessage = false;
    private boolean typeEncryptedMessage = false;
    private boolean typeSignedAndEncrypted = false;
    private boolean x509UserCertSaved = false;
    private String messageHash = "";
    private String coreMessage = "";

    public final void setRowId(final int rowId)
    {
        this.rowId = rowId;
    }

    public final void setMsgId(final long msgId)
    {
        this.msgId = msgId;
    }

    public final long getMsgId()
    {
        return msgId;
    }

    public final void setBoxId(final int boxId)
    {
        this.boxId = boxId;
    }

    public final int getBoxId()
    {
        return boxId;
    }

    public final void setMessageDate(final long messageDate)
    {
        this.messageDate = messageDate;
    }

    public final long getMessageDate(){
        return messageDate;
    }

    /**
     * Null becomes an empty string here, matching the field's default, so callers can compare or
     * concatenate without a null check. setMessageHash and setCoreMessage follow the same rule.
     */
    public final void setAddress(String address)
    {
        if (address != null)
        {
            this.address = address;
        } else
        {
            this.address = "";
        }
    }

    public final String getAddress(){
        return address;
    }

    /**
     * Each flag setter writes only its own field. Setting typeSignedAndEncrypted leaves
     * typeSignedMessage and typeEncryptedMessage unchanged, and setting either of those leaves it
     * unchanged too.
     */
    public final void setTypeSignedMessage(final boolean typeSignedMessage)
    {
        this.typeSignedMessage = typeSignedMessage;
    }

    public final void setTypeEncryptedMessage(final boolean typeEncryptedMessage)
    {
        this.typeEncryptedMessage = typeEncryptedMessage;
    }

    public final void setTypeSignedAndEncrypted(final boolean typeSignedAndEncrypted)
    {
        this.typeSignedAndEncrypted = typeSignedAndEncrypted;
    }

    public final boolean isTypeSignedMessage(){
        return typeSignedMessage;
    }

    public final boolean isTypeEncryptedMessage(){
        return typeEncryptedMessage;
    }

    public final boolean isTypeSignedAndEncrypted(){
        return typeSignedAndEncrypted;
    }

    public final void setX509UserCertSaved(final boolean x509UserCertSaved)
    {
        this.x509UserCertSaved = x509UserCertSaved;
    }

    public final boolean isX509UserCertSaved(){
        return x509UserCertSaved;
    }

    public final void setMessageHash(String messageHash)
    {
        if (messageHash != null)
        {
            this.messageHash = messageHash;
        } else
        {
            this.messageHash = "";
        }
    }

    public final String getMessageHash(){
        return messageHash;
    }

    public final void setCoreMessage(String coreMessage)
    {
        if (coreMessage != null)
        {
            this.coreMessage = coreMessage;
        } else
        {
            this.coreMessage = "";
        }
    }

    public final String getCoreMessage(){
        return coreMessage;
    }

    /**
     * Prints one field per line after a header, with a trailing comma on every line but the last,
     * coreMessage. typeSignedAndEncrypted is not included.
     */
    @Override
    public final String toString() {
        String newline = "\n";
        String rowIdText = "rowId=" + rowId + "," + newline;
        String msgIdText = "msgId=" + msgId + "," + newline;
        String boxIdText = "boxId=" + boxId + "," + newline;
        String messageDateText = "messageDate=" + messageDate + "," + newline;
        String addressText = "address=" + address + "," + newline;
        String typeSignedMessageText = "typeSignedMessage=" + typeSignedMessage + "," + newline;
        String typeEncryptedMessageText = "typeEncryptedMessage=" + typeEncryptedMessage + "," + newline;
        String x509UserCertSavedText = "x509UserCertSaved=" + x509UserCertSaved + "," + newline;
        String messageHashText = "messageHash=" + messageHash + "," + newline;
        String coreMessageText = "coreMessage=" + coreMessage;
        return "SignedMessageItem: " + newline
                + rowIdText
                + msgIdText
                + boxIdText
                + messageDateText
                + addressText
                + typeSignedMessageText
                + typeEncryptedMessageText
                + x509UserCertSavedText
                + messageHashText
                + coreMessageText;
    }
}
