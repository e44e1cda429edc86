/*
 * Frames the little-endian binary IPC exchanged with the bSec supplicant over TCP. Outgoing
 * requests subclass BSecOutgoingRequest, which fills a fixed-size buffer with a 4-byte length, the
 * command byte, MAGIC and the payload. Each send opens a fresh socket, writes the buffer plus an
 * optional trailing byte array, and reads one length-prefixed reply whose first byte must be the
 * matching response command. Incoming certificate requests (sign, verify, find) parse a buffer
 * supplied by the caller, consult a CertificateProvider, and answer through OutgoungBSecResponse,
 * whose header carries a result byte in place of MAGIC. ViaNotificationRequest parses
 * notifications on their own.
 */
package com.cytalia.via.bsec;

import app.vpn.core.CertificateProvider;
import com.cytalia.via.Log;
import com.cytalia.via.config.WifiProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Represents IPC requests/commands to BSec supplicant.
 */
public class ViaBSecIpc {
	public static final int MAX_KEY_SIZE = 2048;
	public static final int VIA_COMMAND_MACADDR_LEN = 6;
	public static final int MAX_USER_NAME = 128;
	/**
	 * Outgoing requests write this short right after the command byte, and incoming requests and
	 * notifications must begin with it or they are rejected.
	 */
	protected static final short MAGIC = 30294;

	/**
	 * Command codes travel as the single byte after the length field; each response code is its
	 * request code plus one, and VIA_NOTIFICATION has no pair.
	 */
	public static final class ViaCommandTypeEnum {
		public static final byte ATTACH_REQUEST = 0;
		public static final byte ATTACH_RESPONSE = 1;
		public static final byte INIT_REQUEST = 2;
		public static final byte INIT_RESPONSE = 3;
		public static final byte DEINIT_REQUEST = 4;
		public static final byte DEINIT_RESPONSE = 5;
		public static final byte START_WPA_REQUEST = 6;
		public static final byte START_WPA_RESPONSE = 7;
		public static final byte STOP_WPA_REQUEST = 8;
		public static final byte STOP_WPA_RESPONSE = 9;
		public static final byte GET_INFO_REQUEST = 10;
		public static final byte GET_INFO_RESPONSE = 11;
		public static final byte APP_EXIT_REQUEST = 12;
		public static final byte APP_EXIT_RESPONSE = 13;
		public static final byte STORE_CLIENT_CERTIFICATE_REQUEST = 14;
		public static final byte STORE_CLIENT_CERTIFICATE_RESPONSE = 15;
		public static final byte FIND_CERTIFICATE_REQUEST = 16;
		public static final byte FIND_CERTIFICATE_RESPONSE = 17;
		public static final byte VERIFY_CERTIFICATE_REQUEST = 18;
		public static final byte VERIFY_CERTIFICATE_RESPONSE = 19;
		public static final byte SIGN_HASH_REQUEST = 20;
		public static final byte SIGN_HASH_RESPONSE = 21;
		public static final byte VIA_NOTIFICATION = 22;
		public static final byte VIA_COMMAND_MAX = VIA_NOTIFICATION;
	};

	/**
	 * Result codes in bSec supplicant messages.
	 */
	public static final class ViaFieldResultEnum {
		/**
		 * Sent as the second byte of each response, right after the command; responses built in
		 * this class use OK, FAIL, INVAL_COMMAND or INVAL_MAGIC.
		 */
		public static final byte OK = 0;
		public static final byte FAIL = 1;
		public static final byte INVAL_COMMAND = 2;
		public static final byte INVAL_MAGIC = 3;
		public static final byte MODULE_NOT_AVAIL = 4;
		public static final byte MODULE_ERROR = 5;
		public static final byte ALREADY = 6;
		public static final byte NOT_ATTACHED = 7;
		public static final byte NOT_SUPPORTED = 8;
		public static final byte FAIL_INIT_MOCANA = 9;
		public static final byte FAIL_INIT_KERNEL_COMMUNICATOR = 10;
		public static final byte NOT_INITIALIZED = 11;
		public static final byte SESSION_NOT_ACTIVE = 12;
		public static final byte NO_CLIENT_CERTIFICATE = 13;
		public static final byte BAD_CLIENT_CERTIFICATE = 14;
		public static final byte EAP_TYPE_NOT_SUPPORTED = 15;
		public static final byte VIA_COMMAND_RESULT_MAX = EAP_TYPE_NOT_SUPPORTED;
	};

	/**
	 * Sizes of message header fields in bytes.
	 */
	public static final class FieldSize {
		/**
		 * The request header is LENGHT_SIZE + COMMAND_SIZE + MAGIC_SIZE = 7 bytes and the response
		 * header is LENGHT_SIZE + COMMAND_SIZE + RESULT_SIZE = 6 bytes; in both, the length field
		 * counts only the bytes after it.
		 */
		public static final int LENGHT_SIZE = 4;
		public static final int COMMAND_SIZE = 1;
		public static final int MAGIC_SIZE = 2;
		public static final int RESULT_SIZE = 1;
	}

	/**
	 * BSecOutgoingRequest uses this; every request gets a new socket, and the caller must close
	 * it.
	 */
	static Socket getSupplicantSocket() throws ConnectException, ViaBSecIpcException {
		return openBSecSocket();
	}

	/**
	 * Test if bsec socket can be opened.
	 * @return Connection was successful.
	 */
	public static boolean testConnectionToSupplicant() {
		// Only opens and closes a socket, with no message exchanged. A refused connection is the
		// expected case of a supplicant that is not listening, so it returns false silently, while
		// other failures are logged.
		try {
			Socket mBSecSocket = openBSecSocket();
			if (mBSecSocket != null) {
				mBSecSocket.close();
			}
			return true;
		} catch (ConnectException e) {
			// supplicant is not listening
		} catch (ViaBSecIpcException e) {
			Log.e("VIA bSecService", "VIA bSec supplicant connection test failed", e);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return false;
	}

	/**
	 * ConnectException is rethrown unwrapped so callers can tell a supplicant that is not
	 * listening from other failures. It and UnknownHostException must be caught before IOException
	 * because both extend it.
	 */
	private static Socket openBSecSocket() throws ConnectException, ViaBSecIpcException {
		Socket mBSecSocket;
		try {
			mBSecSocket = new Socket(ViaBSecSupplicantAgent.supplicantHost(),
					ViaBSecSupplicantAgent.supplicantPort());
		} catch (java.net.ConnectException ce) {
			throw ce;
		} catch (java.net.UnknownHostException e) {
			throw new ViaBSecIpcException(
					"Unknown bSec supplicant host. mBSecHost=" + ViaBSecSupplicantAgent.supplicantHost(), e);
		} catch (IOException e) {
			throw new ViaBSecIpcException("VIA bSec supplicant connection failed", e);
		}
		return mBSecSocket;
	}

	/**
	 * Types of notifications sent by bSec supplicant
	 */
	public static final class ViaNotificationType {

		public static final byte SESSION_READY = 0;
		public static final byte SESSION_TERMINATED = 1;
		public static final byte CHECK_CONNECTION = 2;
		public static final byte VIA_NOTIF_TYPE_MAX = CHECK_CONNECTION;
		/**
		 * ViaNotificationRequest.read sets this when the magic does not match, so callers can drop
		 * the message.
		 */
		public static final byte VIA_NOTIFICATION_INVALID = -1;
	}

	/**
	 * Notification sent by bSec supplicant
	 */
	public static final class ViaNotification {
		/**
		 * Holds one of the ViaNotificationType values, read as two bytes.
		 */
		public short type;
		/**
		 * read fills this in place; it stays zero-filled when the magic check fails.
		 */
		public byte[] bssid = new byte[VIA_COMMAND_MACADDR_LEN];
	}

	/**
	 * Reads notifications sent by bSec supplicant
	 */
	public static class ViaNotificationRequest {
		/**
		 * Parses incoming buffer to create a notification object.
		 */
		public static ViaNotification read(ByteBuffer buff) {
			// Expects the buffer positioned at the magic: magic (2), type (2), bssid (6), 10 bytes
			// in all, decoded in the buffer's own byte order. A short buffer raises
			// BufferUnderflowException, which is not caught here.
			ViaNotification notification = new ViaNotification();
			final short magic2 = buff.getShort();
			if (magic2 != MAGIC) { // wrong magic
				Log.e("VIA bSecService", "Wrong MAGIC in incoming bSec ViaNotification");
				notification.type = ViaNotificationType.VIA_NOTIFICATION_INVALID;
				return notification;
			}
			notification.type = buff.getShort();
			buff.get(notification.bssid);
			return notification;
		}
	}

	/**
	 * One of bSec supplicant operations: signs given hash to connect to a VIA
	 * gateway. Call {@link ViaBSecIpc.SignHashRequest#process(ByteBuffer, OutputStream)} to process the
	 * request.
	 */
	public static class SignHashRequest extends IncomingBSecCertRequest {
		/**
		 * The response payload is the 4-byte signature length; the signature bytes follow the
		 * fixed buffer and are counted through extendMsgLengthForBuffer.
		 */
		private static final short RESPONSE_DATA_SIZE = 4;

		public SignHashRequest(CertificateProvider certProvider) {
			super(certProvider);
		}

		/**
		 * Reads hash to be used for signing, then sends signature. On any
		 * failure sends an empty response with the failure code set.
		 */
		public void process(ByteBuffer requestByteBuffer, OutputStream outputStream) {
			// Every path below sends exactly one response on outputStream; failures are answered,
			// not thrown.
			if (!checkMagic(requestByteBuffer)) {
				sendResponse(outputStream, ViaFieldResultEnum.INVAL_MAGIC);
				return;
			}
			// The payload after the magic is the maximum signature size (4), the hash size (4),
			// then the hash bytes.
			int maxSignatureSize = requestByteBuffer.getInt();
			int hashSize = requestByteBuffer.getInt();
			// The hash must fill the rest of the message exactly: hashSize 32 with 32 bytes
			// remaining passes, while 32 with 40 remaining is rejected.
			if (hashSize != requestByteBuffer.remaining()) {
				Log.e("VIA bSecService", "Wrong message length of VIA_COMMAND_SIGN_HASH_REQUEST");
				sendResponse(outputStream, ViaBSecIpc.ViaFieldResultEnum.INVAL_COMMAND);
				return;
			}
			byte[] hash = new byte[hashSize];
			requestByteBuffer.get(hash);
			byte[] signature = mCertProvider.sign(hash);
			// A signature longer than the supplicant's limit is refused, not truncated; for
			// example, 512 bytes against a limit of 256 gives FAIL.
			if (signature == null || signature.length > maxSignatureSize) {
				sendResponse(outputStream, ViaFieldResultEnum.FAIL);
				return;
			}
			sendSignature(outputStream, signature);
		}

		/**
		 * Sends a result without data to the supplicant. Should be called only
		 * if operation failed.
		 */
		private void sendResponse(OutputStream outputStream, byte result) {
			try {
				// Produces a 10-byte message: length 6, command, result, and a zero signature
				// length.
				new ViaBSecIpc.OutgoungBSecResponse(ViaCommandTypeEnum.SIGN_HASH_RESPONSE, result, RESPONSE_DATA_SIZE)
						.putInt(0) // Signature size is zero
						.send(outputStream);
			} catch (ViaBSecIpcException e) {
				Log.e("VIA bSecService", "Response to bSec failed", e);
			}
		}

		private void sendSignature(OutputStream outputStream, byte[] signature) {
			try {
				// The length starts at 6 and is raised by the signature size to cover the bytes
				// sendBuff appends: a 256-byte signature gives length 262 and 266 bytes on the
				// wire. The index-0 update does not move the position, so the size int still lands
				// after the result byte.
				new ViaBSecIpc.OutgoungBSecResponse(ViaCommandTypeEnum.SIGN_HASH_RESPONSE,
						ViaFieldResultEnum.OK, RESPONSE_DATA_SIZE)
								.extendMsgLengthForBuffer(signature.length) // make "length" field to be
																			// correct
								// length, cmd, signature length:
								.putInt(signature.length) // signature size != 0
								.sendBuff(outputStream, signature);
				Log.i("VIA bSecService", "Hash signature sent");
			} catch (ViaBSecIpcException e) {
				Log.e("VIA bSecService", "Failed to send signature to bSec", e);
			}
		}
	}

	/**
	 * One of bSec supplicant operations: returns a flag that signals if a
	 * provided certificate was successfully verified. On any failure this
	 * request fails.
	 */
	public static class VerifyCertificateRequest extends IncomingBSecCertRequest {
		/**
		 * The response payload is one byte: 1 for trusted, 0 otherwise.
		 */
		private static final short RESPONSE_DATA_SIZE = 1;

		public VerifyCertificateRequest(CertificateProvider certProvider) {
			super(certProvider);
		}

		/**
		 * Reads the certificate from the byte buffer, performs verification and
		 * sends the response to the supplicant.
		 *
		 * @param requestByteBuffer
		 *            Contains certificate chain
		 * @param outputStream
		 *            Goes to supplicant
		 */
		public void process(ByteBuffer requestByteBuffer, OutputStream outputStream) {
			// Every path sends one response, and the trust byte is 0 on every non-OK result.
			if (!checkMagic(requestByteBuffer)) {
				sendResponse(outputStream, ViaFieldResultEnum.INVAL_MAGIC, false);
				return;
			}
			// The payload after the magic is a flag byte (nonzero allows a single-root chain), the
			// chain size (4), then the chain bytes.
			byte allowSingleRootCertChain = requestByteBuffer.get();
			int certChainSize = requestByteBuffer.getInt();
			if (certChainSize != requestByteBuffer.remaining()) {
				Log.e("VIA bSecService", "Wrong message length of VIA_COMMAND_VERIFY_CERTIFICATE_REQUEST");
				sendResponse(outputStream, ViaFieldResultEnum.INVAL_COMMAND, false);
				return;
			}
			// Reads straight from the backing array, so the buffer must be array-backed, and its
			// position serves as an array index, which assumes an array offset of zero. The
			// buffer's position is not advanced.
			InputStream inputStream = new ByteArrayInputStream(requestByteBuffer.array(),
					requestByteBuffer.position(),
					certChainSize);
			// A null result means verification could not be carried out and is reported as FAIL; a
			// false result is still OK, with trust byte 0.
			Boolean result = mCertProvider.verify(inputStream, allowSingleRootCertChain != 0);
			if (result != null) {
				sendResponse(outputStream, ViaFieldResultEnum.OK, result);
				Log.i("VIA bSecService",
						"Certificate verification result: " + (result.booleanValue() ? "trusted" : "untrusted"));
			} else {
				sendResponse(outputStream, ViaFieldResultEnum.FAIL, false);
			}
		}

		private void sendResponse(OutputStream outputStream, byte result, boolean trustedOrNot) {
			try {
				// Produces 7 bytes: length 3, command, result, trust byte.
				new ViaBSecIpc.OutgoungBSecResponse(ViaCommandTypeEnum.VERIFY_CERTIFICATE_RESPONSE, result,
						RESPONSE_DATA_SIZE)
								.putByte(trustedOrNot ? (byte) 1 : (byte) 0)
								.send(outputStream);
			} catch (ViaBSecIpcException e) {
				Log.e("VIA bSecService", "Response to bSec failed", e);
			}
		}
	}

	/**
	 * One of bSec supplicant operations: sends a client certificate to the
	 * supplicant and returns the result code.
	 */
	public static class StoreClientCertRequest extends BSecOutgoingRequest {
		/**
		 * The payload is the 4-byte certificate length; the certificate itself is sent after the
		 * buffer.
		 */
		private static final int DATA_SIZE = 4;

		private final byte[] mCertificate;

		public StoreClientCertRequest(byte[] certFileData) {
			super(ViaCommandTypeEnum.STORE_CLIENT_CERTIFICATE_REQUEST, DATA_SIZE);
			// A null certificate goes out as length 0 with nothing appended, because
			// sendBuffForResponse skips a null buffer.
			final int certFileDataLen = certFileData != null ? certFileData.length : 0;
			putInt(certFileDataLen);
			// Raises the length field from 7 by the certificate size so it covers the appended
			// bytes; a 1000-byte certificate gives 1007.
			extendMsgLengthForBuffer(certFileDataLen);
			mCertificate = certFileData;
		}

		/**
		 * Returns the supplicant's result byte; throws ViaBSecIpcException on I/O failure or when
		 * the reply command is not STORE_CLIENT_CERTIFICATE_RESPONSE.
		 */
		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendBuffForResult(mCertificate, ViaBSecIpc.ViaCommandTypeEnum.STORE_CLIENT_CERTIFICATE_RESPONSE);
		}
	}

	/**
	 * One of bSec supplicant operations: call to ask bSec supplicant about it
	 * state
	 */
	public static class GetInfoRequest extends BSecOutgoingRequest {

		/**
		 * The decoded form of a GET_INFO reply: the result code plus the supplicant's state.
		 */
		public static final class SupplicantInfoResponse {
			public byte result;
			public BSecSupplicantInfo info = new BSecSupplicantInfo();
		};

		/**
		 * There is no payload, so the request is the 7-byte header with length field 3.
		 */
		private static final int DATA_SIZE = 0;

		public GetInfoRequest() {
			super(ViaBSecIpc.ViaCommandTypeEnum.GET_INFO_REQUEST, DATA_SIZE);
		}

		public SupplicantInfoResponse sendForInfoResponse() throws ViaBSecIpcException {
			// The buffer comes back positioned just after the checked response command byte.
			ByteBuffer responseByteBuffer = super.sendForResponse(ViaBSecIpc.ViaCommandTypeEnum.GET_INFO_RESPONSE);
			SupplicantInfoResponse infoResponse = new SupplicantInfoResponse();
			// Reads 17 bytes after the command: result, two flag bytes, bssid (6), own MAC (6),
			// version (2). A shorter reply raises BufferUnderflowException, which is not wrapped.
			infoResponse.result = responseByteBuffer.get();
			infoResponse.info.isInitialized = responseByteBuffer.get() != 0;
			infoResponse.info.isSessionActive = responseByteBuffer.get() != 0;
			responseByteBuffer.get(infoResponse.info.bssid);
			responseByteBuffer.get(infoResponse.info.mymac);
			infoResponse.info.version = responseByteBuffer.getShort();
			return infoResponse;
		}
	}

	/**
	 * One of bSec supplicant operations: finds in the repository a client
	 * certificate and returns it to the caller, together with a successful
	 * result. In failure case, returns an error code.
	 */
	public static class FindCertificateRequest extends IncomingBSecCertRequest {
		/**
		 * Types of RDN attributes sent by the supplicant.
		 */
		public static class ViaRdnAttrType {
			/**
			 * Wire codes for RDN attribute types; toString maps each one to its distinguished-name
			 * abbreviation.
			 */
			public static final short COMMON_NAME = 0;
			public static final short COUNTRY_NAME = 1;
			public static final short STATE_OR_PROVIDENCE_NAME = 2;
			public static final short LOCALITY = 3;
			public static final short ORGANIZATION_NAME = 4;
			public static final short ORGANIZATION_UNIT_NAME = 5;
			public static final short VIA_RDN_ATTR_MAX = ORGANIZATION_UNIT_NAME;

			/**
			 * Unknown codes throw ParseException, which process turns into a FAIL response.
			 */
			public static String toString(short attrType) throws java.text.ParseException {
				String restringAttrType;
				switch (attrType) {
				case ViaBSecIpc.FindCertificateRequest.ViaRdnAttrType.COMMON_NAME:
					restringAttrType = "CN";
					break;
				case ViaBSecIpc.FindCertificateRequest.ViaRdnAttrType.ORGANIZATION_NAME:
					restringAttrType = "O";
					break;
				case ViaBSecIpc.FindCertificateRequest.ViaRdnAttrType.ORGANIZATION_UNIT_NAME:
					restringAttrType = "OU";
					break;
				case ViaBSecIpc.FindCertificateRequest.ViaRdnAttrType.LOCALITY:
					restringAttrType = "L";
					break;
				case ViaBSecIpc.FindCertificateRequest.ViaRdnAttrType.STATE_OR_PROVIDENCE_NAME:
					restringAttrType = "ST";
					break;
				case ViaBSecIpc.FindCertificateRequest.ViaRdnAttrType.COUNTRY_NAME:
					restringAttrType = "C";
					break;
				default:
					throw new java.text.ParseException("Unknown ViaRdnAttrType value " + attrType, 0);
				}
				return restringAttrType;
			}
		}

		/**
		 * The response payload is the 4-byte certificate length; on success the certificate is
		 * appended after the buffer.
		 */
		private static final short RESPONSE_DATA_SIZE = 4;

		public FindCertificateRequest(CertificateProvider certProvider) {
			super(certProvider);
		}

		/**
		 * Every path sends exactly one response; a null from findCertificate or an unknown
		 * attribute type gives FAIL with certificate length 0.
		 */
		public void process(ByteBuffer requestByteBuffer, OutputStream outputStream) {
			if (!checkMagic(requestByteBuffer)) {
				sendResponse(outputStream, ViaFieldResultEnum.INVAL_MAGIC);
				return;
			}
			try {
				String[] rdnAttrs = readRdnAttributes(requestByteBuffer);
				// The returned bytes are sent whole as the certificate payload.
				byte[] certificateHashToSend = mCertProvider.findCertificate(rdnAttrs);
				if (certificateHashToSend != null) {
					sendCertificate(outputStream, certificateHashToSend);
				} else {
					Log.i("VIA bSecService","FindCertificateRequest failed");
					sendResponse(outputStream, ViaFieldResultEnum.FAIL);
				}
			} catch (java.text.ParseException e) {
				Log.e("VIA bSecService", "Error during RdnAttr reading in VIA_COMMAND_FIND_CERTIFICATE_REQUEST", e);
				sendResponse(outputStream, ViaFieldResultEnum.FAIL);
			}
		}

		/**
		 * After the magic comes the attribute count (2), then for each attribute its type (2),
		 * value length (2) and that many UTF-8 bytes. Each becomes "abbr=value": type 5 with
		 * length 5 and bytes "Sales" gives "OU=Sales".
		 */
		private static String[] readRdnAttributes(ByteBuffer requestByteBuffer) throws java.text.ParseException {
			short attrNo = requestByteBuffer.getShort();
			String[] rdnAttrs = new String[attrNo];
			for (int i=0;i<attrNo;i++) {
				final short attrType = requestByteBuffer.getShort();
				final short attrLen = requestByteBuffer.getShort();
				// Decodes from the backing array at the current position, so the buffer must be
				// array-backed. A length running past the array throws IndexOutOfBoundsException,
				// which is not caught here.
				final String attrValue = new String(
						requestByteBuffer.array(),
						requestByteBuffer.position(),
						attrLen,
						StandardCharsets.UTF_8);
				((Buffer) requestByteBuffer).position(requestByteBuffer.position() + attrLen);
				rdnAttrs[i] = ViaRdnAttrType.toString(attrType) + "=" + attrValue;
			}
			return rdnAttrs;
		}

		private void sendCertificate(OutputStream outputStream, byte[] certificateToSend) {
			try {
				// The length field goes from 6 to 6 plus the certificate size. The position is
				// unaffected, so the size int still follows the result byte.
				new ViaBSecIpc.OutgoungBSecResponse(ViaCommandTypeEnum.FIND_CERTIFICATE_RESPONSE,
						ViaFieldResultEnum.OK,
						RESPONSE_DATA_SIZE)
								.extendMsgLengthForBuffer(certificateToSend.length) // make "length" field to be
																					// correct
								.putInt(certificateToSend.length)// certificate size != 0
								.sendBuff(outputStream, certificateToSend);
				Log.i("VIA bSecService", "Requested certificate has been sent");
			} catch (ViaBSecIpcException e) {
				Log.e("VIA bSecService", "Failed to send certificate to bSec", e);
			}
		}

		/**
		 * Sends a result without data to the supplicant. 
		 */
		private void sendResponse(OutputStream outputStream, byte result) {
			try {
				// Produces 10 bytes: length 6, command, result, zero certificate length.
				new ViaBSecIpc.OutgoungBSecResponse(ViaCommandTypeEnum.FIND_CERTIFICATE_RESPONSE, result,
						RESPONSE_DATA_SIZE)
								.putInt(0) // Certificate size is zero
								.send(outputStream);
			} catch (ViaBSecIpcException e) {
				Log.e("VIA bSecService", "Response to bSec failed", e);
			}
		}
	}

	/** One of bSec supplicant operations: prepares to enable WiFi */
	public static class InitRequest extends BSecOutgoingRequest {
		/**
		 * With no payload the request is 7 bytes with length field 3.
		 */
		private static final int DATA_SIZE = 0;

		public InitRequest() {
			super(ViaBSecIpc.ViaCommandTypeEnum.INIT_REQUEST, DATA_SIZE);
		}

		/**
		 * Returns the result byte; a reply carrying any other command code throws
		 * ViaBSecIpcException.
		 */
		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaBSecIpc.ViaCommandTypeEnum.INIT_RESPONSE);
		}
	}

	/**
	 * Payload-free like InitRequest; the result is accepted only from a DEINIT_RESPONSE reply.
	 */
	public static class DeinitRequest extends BSecOutgoingRequest {
		private static final int DATA_SIZE = 0;

		public DeinitRequest() {
			super(ViaBSecIpc.ViaCommandTypeEnum.DEINIT_REQUEST, DATA_SIZE);
		}

		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaBSecIpc.ViaCommandTypeEnum.DEINIT_RESPONSE);
		}
	}

	/**
	 * Payload-free like InitRequest; expects APP_EXIT_RESPONSE back.
	 */
	public static class AppExitRequest extends BSecOutgoingRequest {
		private static final int DATA_SIZE = 0;

		public AppExitRequest() {
			super(ViaBSecIpc.ViaCommandTypeEnum.APP_EXIT_REQUEST, DATA_SIZE);
		}

		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaBSecIpc.ViaCommandTypeEnum.APP_EXIT_RESPONSE);
		}
	}

	/**
	 * Payload-free like InitRequest; expects STOP_WPA_RESPONSE back.
	 */
	public static class StopWpaRequest extends BSecOutgoingRequest {
		private static final int DATA_SIZE = 0;

		public StopWpaRequest() {
			super(ViaBSecIpc.ViaCommandTypeEnum.STOP_WPA_REQUEST, DATA_SIZE);
		}

		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaBSecIpc.ViaCommandTypeEnum.STOP_WPA_RESPONSE);
		}
	}

	/**
	 * GetInfoRequest.sendForInfoResponse fills this; the two six-byte arrays are filled in place.
	 */
	public static final class BSecSupplicantInfo {
		public BSecSupplicantInfo() {
		}

		public boolean isInitialized;
		public boolean isSessionActive;
		public byte[] bssid = new byte[VIA_COMMAND_MACADDR_LEN];
		public byte[] mymac = new byte[VIA_COMMAND_MACADDR_LEN];
		public short version;
	};

	/**
	 * One of bSec supplicant operations: initializes WPA authentication.
	 */
	public static class StartWpaRequest extends BSecOutgoingRequest {
		public static final short ETHER_TYPE_802_1X = (short) 0x888E;
		private static final int ViaEapAuthDataUnion_SIZE = 256;
		/**
		 * A fixed payload size. The constructor's puts must fit in it or ByteBuffer throws
		 * BufferOverflowException, and any bytes left unwritten go out as zeros because the whole
		 * backing array is sent.
		 */
		private static final int DATA_SIZE = 272;

		public static final class ViaEapTypeEnum{
			public static final byte VIA_EAP_TYPE_PEAP = 0;
			public static final byte VIA_EAP_TYPE_TLS = 1;
			public static final byte VIA_EAP_TYPE_MAX = VIA_EAP_TYPE_TLS;
		};

		public static final class ViaCipherTypeEnum{
			public static final byte VIA_CIPHER_GCMP128 = 0;
			public static final byte VIA_CIPHER_GCMP256 = 1;
			public static final byte VIA_CIPHER_MAX = VIA_CIPHER_GCMP256;
		};

		/**
		 * @param eapMethodCredentials
		 *            EAP method credentials appended to the request, may be null.
		 */
		public StartWpaRequest(byte [] key, byte [] ssid, WifiProfile.EapMethod eapMethod,
				WifiProfile.EncryptionType encryption, byte[] eapMethodCredentials) {
			// Layout: key bytes, ssid bytes, ether type (2), EAP inner type code (1), cipher code
			// (1), then optional credentials, packed back to back at whatever lengths the arrays
			// have.
			super(ViaBSecIpc.ViaCommandTypeEnum.START_WPA_REQUEST, DATA_SIZE);
			/*
			 * The message length is not extended for the buffers: they are already
			 * included into DATA_SIZE.
			 */
			put(key).put(ssid).putShort(ETHER_TYPE_802_1X).putByte(eapMethod.innerTypeCode).putByte(encryption.code);
			// Null credentials leave that tail zero-filled.
			if (eapMethodCredentials != null)
				put(eapMethodCredentials);
		}

		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaBSecIpc.ViaCommandTypeEnum.START_WPA_RESPONSE);
		}
	}

	/**
	 * One of bSec supplicant operations: attach request with the port of the app's callback listener
	 */
	public static class AttachRequest extends BSecOutgoingRequest {
		private static final int DATA_SIZE = 2; // callback port

		/**
		 * 9 bytes on the wire with length field 5.
		 */
		public AttachRequest(final short callbackPort) {
			super(ViaBSecIpc.ViaCommandTypeEnum.ATTACH_REQUEST, DATA_SIZE);
			// Written little-endian like every other field.
			putShort(callbackPort);
		}

		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaBSecIpc.ViaCommandTypeEnum.ATTACH_RESPONSE);
		}
	}

	/**
	 * Base for requests that arrive from the supplicant; subclasses read a buffer positioned at
	 * the magic and reply on the given stream.
	 */
	private static abstract class IncomingBSecCertRequest {
		protected final CertificateProvider mCertProvider;

		public IncomingBSecCertRequest(CertificateProvider certProvider) {
			mCertProvider = certProvider;
		}

		/**
		 * Consumes the two magic bytes, so on success the buffer sits at the payload; the log
		 * shows the byte at absolute index 0.
		 */
		protected boolean checkMagic(ByteBuffer requestByteBuffer) {
			short magic2 = requestByteBuffer.getShort();
			if (magic2 != ViaBSecIpc.MAGIC) { // wrong magic
				Log.e("VIA bSecService", "Wrong MAGIC in incoming bSec request #" + requestByteBuffer.get(0));
				return false;
			}
			return true;

		}
	}

	/**
	 * Builds a reply whose fixed part is allocated up front: length, command, result, then
	 * dataSize bytes that the caller must fill with the put methods before sending.
	 */
	private static class OutgoungBSecResponse {
		private final java.nio.ByteBuffer mResponseBuffer;

		/**
		 * @param requestCmd
		 *            VIA_COMMAND_...
		 * @param dataSize
		 */
		public OutgoungBSecResponse(final byte requestCmd, final byte result, final int dataSize) {
			final int WITHOUT_DATA_SIZE = FieldSize.LENGHT_SIZE + FieldSize.COMMAND_SIZE + FieldSize.RESULT_SIZE;
			mResponseBuffer = java.nio.ByteBuffer.allocate(WITHOUT_DATA_SIZE + dataSize)
					.order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// The length counts command, result and payload but not itself; bytes appended by
			// sendBuff are added through extendMsgLengthForBuffer.
			mResponseBuffer.putInt(FieldSize.COMMAND_SIZE + FieldSize.RESULT_SIZE + dataSize);
			mResponseBuffer.put(requestCmd);
			mResponseBuffer.put(result);
		}

		protected OutgoungBSecResponse extendMsgLengthForBuffer(int buffSize) {
			// The absolute get and put at index 0 leave the write position unchanged, so this may
			// run before or after the payload puts. Example: length 6 plus a 300-byte buffer
			// becomes 306.
			int newLength = mResponseBuffer.getShort(0) + buffSize;
			mResponseBuffer.putInt(0, newLength);
			return this;
		}

		public OutgoungBSecResponse putByte(final byte byteValue) {
			mResponseBuffer.put(byteValue);
			return this;
		}

		public OutgoungBSecResponse putInt(final int intValue) {
			mResponseBuffer.putInt(intValue);
			return this;
		}

		public OutgoungBSecResponse putShort(final short shortValue) {
			mResponseBuffer.putShort(shortValue);
			return this;
		}

		protected void send(OutputStream outputStream) throws ViaBSecIpcException {
			sendBuff(outputStream, null);
		}

		/**
		 * Writes the entire backing array regardless of position, then the optional extra bytes,
		 * and flushes; the stream is not closed here.
		 */
		protected void sendBuff(OutputStream outputStream, byte [] buff) throws ViaBSecIpcException {
			try {
				outputStream.write(mResponseBuffer.array());
				if (buff != null)
					outputStream.write(buff);
				outputStream.flush();
			} catch (java.io.IOException e) {
				throw new ViaBSecIpcException("Response to VIA bSec supplicant failed", e);
			}
		}
	}

	/**
	 * Each instance is one request: the constructor builds the fixed buffer, the put methods fill
	 * it, and each send opens and closes its own socket.
	 */
	private static abstract class BSecOutgoingRequest {
		private final byte requestCmd;
		private final java.nio.ByteBuffer requestBuffer;

		/**
		 * @param requestCmd
		 *            One of VIA_COMMAND_...
		 * @param dataSize
		 */
		public BSecOutgoingRequest(final byte requestCmd, final int dataSize) {
			this.requestCmd = requestCmd;
			final int WITHOUT_DATA_SIZE = FieldSize.LENGHT_SIZE + FieldSize.COMMAND_SIZE + FieldSize.MAGIC_SIZE;
			requestBuffer = java.nio.ByteBuffer.allocate(WITHOUT_DATA_SIZE + dataSize)
					.order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// The length field counts command, magic and payload (3 + dataSize) but not itself.
			requestBuffer.putInt(FieldSize.COMMAND_SIZE + FieldSize.MAGIC_SIZE + dataSize);
			requestBuffer.put(requestCmd);
			requestBuffer.putShort(MAGIC);
		}

		protected BSecOutgoingRequest extendMsgLengthForBuffer(int buffSize) {
			// The same index-0 update as in OutgoungBSecResponse; StoreClientCertRequest calls it
			// after putInt.
			int newLength = requestBuffer.getShort(0) + buffSize;
			requestBuffer.putInt(0, newLength);
			return this;
		}

		public BSecOutgoingRequest put(final byte[] bytes) {
			requestBuffer.put(bytes);
			return this;
		}

		public BSecOutgoingRequest putByte(final byte byteValue) {
			requestBuffer.put(byteValue);
			return this;
		}

		public BSecOutgoingRequest putInt(final int intValue) {
			requestBuffer.putInt(intValue);
			return this;
		}

		public BSecOutgoingRequest putShort(final short shortValue) {
			requestBuffer.putShort(shortValue);
			return this;
		}

		public java.nio.ByteBuffer sendForResponse() throws ViaBSecIpcException {
			return sendBuffForResponse(null);
		}

		/**
		 * Sends request and reads response. Close socket and streams in case of exception.
		 * @throws ViaBSecIpcException
		 *             On any failure
		 */
		public java.nio.ByteBuffer sendBuffForResponse(byte[] buff) throws ViaBSecIpcException {
			// try-with-resources closes the streams and socket on every path, including the normal
			// return once the reply is buffered.
			try (Socket mBSecSocket = ViaBSecIpc.getSupplicantSocket();
					OutputStream outputStream = mBSecSocket.getOutputStream();
					InputStream inputStream = mBSecSocket.getInputStream();) {
				outputStream.write(requestBuffer.array());
				if (buff != null)
					outputStream.write(buff);
				outputStream.flush();

				// The reply is a 4-byte little-endian length followed by that many body bytes. The
				// length comes from a single read, so a read returning fewer than 4 bytes counts
				// as failure and is not retried.
				byte[] messageSizeBytes = new byte[java.lang.Integer.BYTES];
				final int bytesRead = inputStream.read(messageSizeBytes);
				if (bytesRead != 4) {
					throw new java.io.IOException(
							"Failed to read message length. Expected " + java.lang.Integer.BYTES + " bytes, got " + bytesRead);
				}
				final int messageSize = java.nio.ByteBuffer.wrap(messageSizeBytes)
						.order(java.nio.ByteOrder.LITTLE_ENDIAN)
						.getInt();
				if (messageSize < 0) {
					throw new java.io.IOException("Invalid message length " + messageSize);
				}
				// The body is read until messageSize bytes arrive or the stream ends; the size
				// check below rejects a short body.
				final byte[] body = readMessageBody(inputStream, messageSize);
				final int rcvd = body.length;
				if (rcvd != messageSize)
					throw new java.io.IOException(
							"Failed to read message body. Expected " + messageSize + " bytes, got " + rcvd);
				// The returned buffer starts at the response command byte.
				return java.nio.ByteBuffer.wrap(body)
						.order(java.nio.ByteOrder.LITTLE_ENDIAN);

			} catch (java.io.IOException e) {
				throw new ViaBSecIpcException("VIA bSec supplicant request failed", e);
			}
		}

		/**
		 * Copies in chunks of at most 8192 bytes and stops early at end of stream, returning
		 * whatever arrived; for size 0 it returns an empty array without reading.
		 */
		private static byte[] readMessageBody(InputStream inputStream, int size) throws IOException {
			final byte[] chunk = new byte[8192];
			final ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(size, chunk.length));
			int remaining = size;
			while (remaining > 0) {
				final int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
				if (n < 0)
					break;
				body.write(chunk, 0, n);
				remaining -= n;
			}
			return body.toByteArray();
		}

		/**
		 * The result byte is the one right after the response command.
		 */
		public byte sendBuffForResult(byte[] buff, byte answerCmd) throws ViaBSecIpcException {
			java.nio.ByteBuffer responseByteBuffer = sendBuffForResponse(buff, answerCmd);
			return responseByteBuffer.get();
		}

		/**
		 * Sends command to bsec and return resulting code returned by bsec
		 * @return Result sent bsec
		 */
		public byte sendForResult(byte answerCmd) throws ViaBSecIpcException {
			byte[] buff = null;
			return sendBuffForResult(buff, answerCmd);
		}

		public java.nio.ByteBuffer sendForResponse(byte answerCmd) throws ViaBSecIpcException {
			byte[] buff = null;
			return sendBuffForResponse(buff, answerCmd);
		}

		/**
		 * Each incoming response contains at least one byte: response code.
		 * This method checks the response code and throws an exception in case
		 * of failure.
		 *
		 * @param answerCmd
		 *            Expected VIA_COMMAND_...
		 * @throws ViaBSecIpcException
		 *             On failure
		 */
		public java.nio.ByteBuffer sendBuffForResponse(byte[] buff, byte answerCmd) throws ViaBSecIpcException {
			// An empty body throws as if the supplicant had not answered, and a wrong command code
			// throws with both codes in the message. On return the buffer sits at the result byte.
			byte responseCmd;
			ByteBuffer responseByteBuffer = sendBuffForResponse(buff);
			try {
				responseCmd = responseByteBuffer.get();
			} catch (java.nio.BufferUnderflowException u) {
				throw new ViaBSecIpcException("VIA bSec supplicant doesn't respond", u);
			}
			if (responseCmd != answerCmd)
				throw new ViaBSecIpcException(
						new StringBuilder().append("VIA bSec supplicant returns  wrong response #")
								.append(responseCmd).append(" for request #").append(requestCmd).toString());
			return responseByteBuffer;
		}
	}
}
