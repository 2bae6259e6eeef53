package com.meltaria.ztextcore.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.crypto.Pkcs7Util;
import com.meltaria.ztextcore.core.entities.SignedMessageItem;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Manages the persistence of signed and encrypted messages.
 *
 */
public class SecureMessageStore {
    @SuppressWarnings("unused")
	private static final String logTag = SecureMessageStore.class.getName();
    
    private SecureMessageStore(){}

	public static int deleteAllMessages(DatabaseManager dbManager) {
		return dbManager.getDatabase().delete(
				"securemessageitem", null, null);
	}

	/**
	 * Returns the last matching row read, or null when none match. Long.parseLong throws
	 * NumberFormatException if msg_id or message_date holds non-numeric text.
	 */
	public static SignedMessageItem findByMessageHash(
			DatabaseManager databaseManager, String msgHash) {

		SignedMessageItem out = null;
		String columns[] = { "_id", "msg_id",
				"box_id", "message_date",
				"address",
				"type_signed_message",
				"type_encrypted_message",
				"x509_user_cert_saved",
				"verified_message",
				"message_hash",
				"core_message" };

		String where = "message_hash = ?";
		String[] selectionArgs = { msgHash };

		Cursor cursor = databaseManager.getDatabase().query(
				"securemessageitem", columns, where, selectionArgs, null,
				null, null);

		if (cursor != null) {
			cursor.moveToFirst();

			while (cursor.getPosition() < cursor.getCount()) {
				int row = cursor.getInt(cursor
						.getColumnIndexOrThrow("_id"));
				long msgId = Long.parseLong(cursor.getString(cursor
						.getColumnIndexOrThrow("msg_id")));
				int boxId = cursor.getInt(cursor
						.getColumnIndexOrThrow("box_id"));
				long date = Long.parseLong(cursor.getString(cursor
						.getColumnIndexOrThrow("message_date")));
				String sender = cursor.getString(cursor
						.getColumnIndexOrThrow("address"));
				boolean typeSignedMessage = cursor.getInt(cursor
						.getColumnIndexOrThrow("type_signed_message")) == 1 ? true : false;
				boolean typeEncryptedMessage = cursor.getInt(cursor
						.getColumnIndexOrThrow("type_encrypted_message")) == 1 ? true : false;
				boolean x509UserCertSaved = cursor.getInt(cursor
						.getColumnIndexOrThrow("x509_user_cert_saved")) == 1 ? true : false;
				// The verified_message column feeds the signed-and-encrypted flag.
				boolean typeSignedAndEncrypted = cursor.getInt(cursor
						.getColumnIndexOrThrow("verified_message")) == 1 ? true : false;

				msgHash = cursor.getString(cursor
						.getColumnIndexOrThrow("message_hash"));
				String coreMsg = cursor.getString(cursor
						.getColumnIndexOrThrow("core_message"));

				out = new SignedMessageItem();
				out.setRowId(row);
				out.setMsgId(msgId);
				out.setBoxId(boxId);
				out.setMessageDate(date);
				out.setAddress(sender);
				out.setTypeSignedMessage(typeSignedMessage);
				out.setTypeEncryptedMessage(typeEncryptedMessage);
				out.setX509UserCertSaved(x509UserCertSaved);
				out.setTypeSignedAndEncrypted(typeSignedAndEncrypted);
				out.setMessageHash(msgHash);
				out.setCoreMessage(coreMsg);

				cursor.moveToNext();
			}

			cursor.close();
		}
		return out;
	}

	/**
	 * Hashes the provided message with the current digest algorithm set for the
	 * app.
	 * 
	 * @param message
	 *            the message to hash
	 * @return the hash in string form
	 */
	public static String hashMessage(String message) {
		// Returns lowercase hex of the digest named by the app's constants provider; SHA-256, for
		// example, gives 64 characters. Any failure returns "" instead of throwing.
		String out = "";
		try {
			final MmsApp app = MmsApp.getInstance();
			final String algo = app.getConstantsProvider().getDigestAlgorithm();
			MessageDigest md = MessageDigest.getInstance(algo);
			out = Pkcs7Util.toHex(md.digest(message.getBytes()));
		} catch (final Exception e) {
			// ignored, an empty hash is returned
		}
		return out;
	}

	/**
	 * Decrypts the PKCS7 secure message provided as an argument.
	 */
	public static String decryptMessage(String message, Context context) {
		// Returns null both when an exception is thrown and when no recipient entry matches this
		// device's certificate.
		String out = null;
		try {
			X509Certificate cert = KeyStoreManager.getCertificate(context);
			KeyStoreManager.getAlias();
			final byte[] decryptedMessage = Pkcs7Util.decrypt(message,
					KeyStoreManager.getPrivateKey(context), cert, MmsApp.getInstance()
							.getProviderName());
			if (decryptedMessage != null)
				out = new String(decryptedMessage);
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Attempts to encrypt the message for delivery the recipients provided.
	 * Failures are rethrown unwrapped, checked exceptions included.
	 * 
	 * @param message
	 *            the message to encrypt
	 * @param recipients
	 *            the recipient for the message
	 * @param context
	 *            is required for loading the keys to use for encryption
	 * @return the encrypted message
	 */
	public static String encryptMessage(String message, List recipients,
			Context context) {
		// Null or empty recipients raise a plain Exception. rethrow passes that and any checked
		// exception on unchanged, although this method declares none.
		try {
			// no recipients for the message to be encrypted
			if (recipients == null || recipients.size() == 0) {
				throw new Exception("Unable to encrypt the message.");
			}

			return Pkcs7Util.encryptForRecipients(message, recipients, context);
		} catch (Exception e) {
			throw rethrow(e);
		}

	}

	/**
	 * Attempts to persist the message.
	 * 
	 * @param databaseManager
	 *            used for db access
	 * @param signedMessageItem
	 *            the item to save
	 */
	public static void storeMessage(DatabaseManager databaseManager,
			SignedMessageItem signedMessageItem) {

		// Insert only if no record holds the msg_id, box_id and message_date tuple
		if (DatabaseUtils.queryNumEntries(databaseManager.getDatabase(), "securemessageitem",
				"msg_id = ? AND box_id = ? AND message_date = ?", new String[] {
						Long.toString(signedMessageItem.getMsgId()),
						Integer.toString(signedMessageItem.getBoxId()),
						Long.toString(signedMessageItem.getMessageDate()) }) == 0) {
			// The flag is set before inserting, so the new row records x509_user_cert_saved=1.
			signedMessageItem.setX509UserCertSaved(true);
			insertMessage(databaseManager, signedMessageItem);
		} else {
			long msgId = signedMessageItem.getMsgId();
			int boxId = signedMessageItem.getBoxId();
			long date = signedMessageItem.getMessageDate();

			SQLiteDatabase db = databaseManager.getDatabase();
			ContentValues values = new ContentValues();
			// the user has saved the certificate locally for this msg

			// do update here
			values.put("x509_user_cert_saved", 1);
			// Matches the same msg_id, box_id and message_date tuple that was counted above,
			// with the numbers as decimal strings to match the text columns.
			String whereClause = "msg_id = ? AND "
					+ "box_id = ? AND "
					+ "message_date = ?";
			String[] selectionArgs = { Long.toString(msgId),
					Integer.toString(boxId), Long.toString(date) };

			db.update("securemessageitem", values, whereClause,
					selectionArgs);
		}
	}

	/**
	 * Stores the message if no message with the given hash is stored.
	 * 
	 * @param databaseManager
	 *            the local manager for db access
	 * @param signedMessageItem
	 *            the item to store
	 * @param msgHash
	 *            the message hash
	 */
	public static void saveIfMissing(DatabaseManager databaseManager,
			SignedMessageItem signedMessageItem, String msgHash) {
		String coreMessage = null;

		final String[] columns = new String[] { "_id",
				"message_hash", "core_message" };

		String selection = "message_hash = ?";
		String[] selectionArgs = { msgHash };

		Cursor cursor = databaseManager.getDatabase().query(
				"securemessageitem", columns, selection, selectionArgs,
				null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();

			if (cursor.getPosition() < cursor.getCount())
				coreMessage = cursor
						.getString(cursor
								.getColumnIndexOrThrow("core_message"));
			cursor.close();
		}
		// core_message is declared not null, so coreMessage stays null only when no row has this
		// hash.
		if (coreMessage == null) {

			insertMessage(databaseManager, signedMessageItem);
		}
	}

	/**
	 * Returns true if x509 certificate is stored already.
	 */
	public static boolean isCertSaved(DatabaseManager databaseManager,
			long msgId, int boxId, long date) {
		// Select the x509_user_cert_saved column for the
		// msgId, boxId, date tuple
		// Return false if no such tuple is found in the database
		boolean result = false;

		// Only the first row for the tuple is checked; no row gives false.
		String[] columns = new String[] { "_id",
				"msg_id", "box_id",
				"message_date", "x509_user_cert_saved" };

		String selection = "msg_id = ? AND "
				+ "box_id = ? AND " + "message_date"
				+ " = ?";

		String[] selectionArgs = { Long.toString(msgId), Integer.toString(boxId),
				Long.toString(date) };

		Cursor cursor = databaseManager.getDatabase().query(
				"securemessageitem", columns, selection, selectionArgs, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();

			if (cursor.getPosition() < cursor.getCount())
				result = cursor.getInt(cursor
						.getColumnIndexOrThrow("x509_user_cert_saved")) == 1;

			cursor.close();
		}
		return result;
	}

	/**
	 * Performs an insert of the provided item in the store.
	 * 
	 * @param databaseManager
	 *            the manager to use to access the db
	 * @param signedMessageItem
	 *            the item to insert
	 * @return the result of the insert
	 */
	private static long insertMessage(DatabaseManager databaseManager,
			SignedMessageItem signedMessageItem) {

		SQLiteDatabase db = databaseManager.getDatabase();
		ContentValues values = new ContentValues();

		// msg_id and message_date are written as decimal strings for the text columns, and
		// findByMessageHash parses them back with Long.parseLong.
		values.put("msg_id",
				Long.toString(signedMessageItem.getMsgId()));
		values.put("box_id", signedMessageItem.getBoxId());
		values.put("message_date",
				Long.toString(signedMessageItem.getMessageDate()));
		values.put("address", signedMessageItem.getAddress());
		values.put("type_signed_message",
				signedMessageItem.isTypeSignedMessage() ? 1 : 0);
		values.put("type_encrypted_message",
				signedMessageItem.isTypeEncryptedMessage() ? 1 : 0);
		values.put("x509_user_cert_saved",
				signedMessageItem.isX509UserCertSaved() ? 1 : 0);
		values.put("verified_message",
				signedMessageItem.isTypeSignedAndEncrypted() ? 1 : 0);
		values.put("message_hash",
				signedMessageItem.getMessageHash());
		values.put("core_message",
				signedMessageItem.getCoreMessage());

		// Returns the new row id, or -1 if the insert fails.
		return db.insert("securemessageitem", null, values);
	}

	/**
	 * Throws the given throwable as is, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable propagates as is. The
		// RuntimeException return type lets callers write "throw rethrow(e)" so the compiler sees
		// the path end.
		throw (T) thrown;
	}

}
