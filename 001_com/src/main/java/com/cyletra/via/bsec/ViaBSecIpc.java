package com.cyletra.via.bsec;

import cert.CertificateProvider;

import com.cyletra.via.Log;
import com.cyletra.via.config.NetworkProfile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;

/**
 * 
 * Communications with bSec.  
 * All multi-byte numbers are stored in little-endian order
 */
public class ViaBSecIpc {

	private static final String TAG = "VIA bSecService";

	private static final int BYTE_FIELD_SIZE = 1;
	private static final int SHORT_FIELD_SIZE = 2;
	private static final int INT_FIELD_SIZE = 4;

	/** VIA kernel MAGIC number for message verification */
	protected static final short MAGIC = (short) 0x7656;
	
	public static final int MAX_USER_NAME = 128;
	public static final int MAX_KEY_SIZE = 2048;
	public static final int VIA_COMMAND_MACADDR_LEN = 6;

	public ViaBSecIpc() { }
	
	/**
	 * Connect to bSecd, to test if it is online.
	 */
	public static boolean testConnectionToSupplicant() {
		try {
			openBSecSocket().close();
			return true;  // Connection established => bSecd is online
		} 
		catch (ConnectException e) {
		} catch (ViaBSecIpcException e) {
			Log.e(TAG, "VIA bSec supplicant connection test failed", e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static Socket openBSecSocket() throws ConnectException, ViaBSecIpcException {
		Socket result = null;
        try {
			result = new Socket(ViaBSecSupplicantAgent.supplicantHost(), ViaBSecSupplicantAgent.supplicantPort());
		} catch (ConnectException e) {
			throw e;
		} catch (UnknownHostException e) {
			throw new ViaBSecIpcException("Unknown bSec supplicant host. mBSecHost=" 
							+ ViaBSecSupplicantAgent.supplicantHost(), e);
		} catch (IOException e) {
			throw new ViaBSecIpcException("VIA bSec supplicant connection failed", e);
		}
		return result;
	}

	//VIA_COMMAND_GET_INFO_REQUEST
	/**
	 * Get information about bSec supplicant
	 */
	public static class GetInfoRequest extends BSecOutgoingRequest {

		private static final int DATA_SIZE = 0;
		
		/* VIA_COMMAND_GET_INFO_RESPONSE response with data */
		public static final class SupplicantInfoResponse {
			public byte result;
			public BSecSupplicantInfo info     = new BSecSupplicantInfo();
		}

		public GetInfoRequest() {
			super(ViaCommandTypeEnum.GET_INFO_REQUEST, DATA_SIZE);
		}
		
		public SupplicantInfoResponse sendForInfoResponse() throws ViaBSecIpcException {
			ByteBuffer buffer = super.sendForResponse(ViaCommandTypeEnum.GET_INFO_RESPONSE);
			SupplicantInfoResponse result = new SupplicantInfoResponse();
			result.result = buffer.get();
			result.info.isInitialized = buffer.get() != 0;
			result.info.isSessionActive = buffer.get() != 0;
			buffer.get(result.info.bssid);
			buffer.get(result.info.mymac);
			result.info.version = buffer.getShort();
			return result;
		}
	}
	
	//VIA_COMMAND_INIT_REQUEST with pre-defined buffer
	public static class InitRequest extends BSecOutgoingRequest {
		private static final int DATA_SIZE = 0;
				
		public InitRequest() {
			super(ViaCommandTypeEnum.INIT_REQUEST, DATA_SIZE);
		}
		
		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaCommandTypeEnum.INIT_RESPONSE);
		}
	}
	
	/**
	 * VIA_COMMAND_DEINIT_REQUEST with pre-defined buffer
	 */
	public static class DeinitRequest extends BSecOutgoingRequest {

		private static final int DATA_SIZE = 0;
		
		public DeinitRequest() {
			super(ViaCommandTypeEnum.DEINIT_REQUEST, DATA_SIZE);
		}
		
		public byte sendForResult() throws ViaBSecIpcException {			
			return super.sendForResult(ViaCommandTypeEnum.DEINIT_RESPONSE);
		}

	}

	/**
	 * VIA_COMMAND_ATTACH_REQUEST
	 */
	public static class AttachRequest extends BSecOutgoingRequest {
		private static final int DATA_SIZE = SHORT_FIELD_SIZE;
		
		public AttachRequest(short timeout) {
			super(ViaCommandTypeEnum.ATTACH_REQUEST, DATA_SIZE);
			putShort(timeout);
		}

		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaCommandTypeEnum.ATTACH_RESPONSE);
		}
	}	
	
	/**
	 * VIA_COMMAND_START_WPA_REQUEST
	 */
	public static class StartWpaRequest extends BSecOutgoingRequest {
	
		/** DataTypes */
		public static final short ETHER_TYPE_802_1X = (short) 0x888E;
		
		public static final class ViaEapTypeEnum {
		    public static  final byte VIA_EAP_TYPE_PEAP=0;                ///< EAP with PEAP authentication
		    public static  final byte VIA_EAP_TYPE_TLS=1;                 ///< EAP with TLS authentication

		    public final static byte VIA_EAP_TYPE_MAX= VIA_EAP_TYPE_TLS;
		} //ViaEapTypeEnum;
		
		public static final class ViaCipherTypeEnum {
		    public final static byte VIA_CIPHER_GCMP128=0;                ///< GCMP-128 cipher
		    public final static byte VIA_CIPHER_GCMP256=1;                ///< GCMP-256 cipher

		    public final static byte VIA_CIPHER_MAX= VIA_CIPHER_GCMP256;
		}
		
		private static final int ViaEapAuthDataUnion_SIZE = 256;
		
		/** Size of all structural keeping data not included in X509 certificates */
		private final static int DATA_SIZE = 272;
		
		public StartWpaRequest (byte[] supplInterface, byte[] identNetName, 
				NetworkProfile.EapMethodType eapType, NetworkProfile.EncryptionType encryptionType, byte[] clientCert){

			super(ViaCommandTypeEnum.START_WPA_REQUEST, DATA_SIZE);
			put(supplInterface);
			put(identNetName);
			putShort(ETHER_TYPE_802_1X);
			putByte(eapType.phase);
			putByte(encryptionType.keyFlag);
            if (clientCert != null) {
                put(clientCert);
            }                
		}


		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaCommandTypeEnum.START_WPA_RESPONSE);
		}
		
	}
	
	/**
	 * VIA_COMMAND_STOP_WPA_REQUEST with pre-defined buffer
	 */
	public static class StopWpaRequest extends BSecOutgoingRequest {

		private static final int DATA_SIZE = 0;
		
		public StopWpaRequest() {
			super(ViaCommandTypeEnum.STOP_WPA_REQUEST, DATA_SIZE);
		}
		
		public byte sendForResult() throws ViaBSecIpcException {
			return super.sendForResult(ViaCommandTypeEnum.STOP_WPA_RESPONSE);
		}	
	}
	
	/** VIA kernel ViaNotification structure*/
	public final static class ViaNotification {
		public short type;                  
		public byte[] bssid = new byte[VIA_COMMAND_MACADDR_LEN];
	}
	
	/** VIA kernel ViaNotificationRequest structure*/

	public static class ViaNotificationRequest  {		
		
		public static ViaNotification read(ByteBuffer buffer) {
			ViaNotification result = new ViaNotification ();
			if (buffer.getShort() != MAGIC) {
				Log.e(TAG, "Wrong MAGIC in incoming bSec ViaNotification");
				result.type = ViaNotificationType.VIA_NOTIFICATION_INVALID;
			} else {				
				result.type = buffer.getShort(); 
				buffer.get(result.bssid);
			}
			return result;
		}
	};

	/** Supplicant data. */
	public static final class BSecSupplicantInfo {
		public boolean isInitialized;
		public boolean isSessionActive;
		public short    version;
		public byte[]    bssid       = new byte[VIA_COMMAND_MACADDR_LEN];
	    public  byte[]   mymac       = new byte[VIA_COMMAND_MACADDR_LEN];
	}	
	
	/** Commands to bSec */
	public final static class ViaCommandTypeEnum {	    
	    public static final byte ATTACH_REQUEST=0;                    ///< VIA_COMMAND_ATTACH_REQUEST
	    public static   final byte ATTACH_RESPONSE=1;                 ///< VIA_COMMAND_ATTACH_RESPONSE
	    public static   final byte INIT_REQUEST=2;                    ///< VIA_COMMAND_INIT_REQUEST 
	    public static   final byte INIT_RESPONSE=3;                   ///< VIA_COMMAND_INIT_RESPONSE
	    public static   final byte DEINIT_REQUEST=4;                  ///< VIA_COMMAND_DEINIT_REQUEST
	    public static   final byte DEINIT_RESPONSE=5;                 ///< VIA_COMMAND_DEINIT_RESPONSE 
	    public static   final byte START_WPA_REQUEST=6;               ///< VIA_COMMAND_START_WPA_REQUEST 
	    public static   final byte START_WPA_RESPONSE=7;              ///< VIA_COMMAND_START_WPA_RESPONSE
	    public static   final byte STOP_WPA_REQUEST=8;                ///< VIA_COMMAND_STOP_WPA_REQUEST
	    public static   final byte STOP_WPA_RESPONSE=9;               ///< VIA_COMMAND_STOP_WPA_RESPONSE
	    public static   final byte GET_INFO_REQUEST=10;               ///< VIA_COMMAND_GET_INFO_REQUEST
	    public static   final byte GET_INFO_RESPONSE=11;              ///< VIA_COMMAND_GET_INFO_RESPONSE
	    public static   final byte APP_EXIT_REQUEST=12;               ///< VIA_COMMAND_APP_EXIT_REQUEST
	    public static   final byte APP_EXIT_RESPONSE=13;              ///< VIA_COMMAND_APP_EXIT_RESPONSE
	    public static   final byte STORE_CLIENT_CERTIFICATE_REQUEST=14; ///< VIA_COMMAND_STORE_CLIENT_CERTIFICATE_REQUEST
	    public static   final byte STORE_CLIENT_CERTIFICATE_RESPONSE=15;///< VIA_COMMAND_STORE_CLIENT_CERTIFICATE_RESPONSE 
	    public static   final byte  FIND_CERTIFICATE_REQUEST=16;      ///< VIA_COMMAND_FIND_CERTIFICATE_REQUEST
	    public static   final byte  FIND_CERTIFICATE_RESPONSE=17;     ///< VIA_COMMAND_FIND_CERTIFICATE_RESPONSE
	    public static   final byte  VERIFY_CERTIFICATE_REQUEST=18;    ///< VIA_COMMAND_VERIFY_CERTIFICATE_REQUEST
	    public static   final byte  VERIFY_CERTIFICATE_RESPONSE=19;   ///< VIA_COMMAND_VERIFY_CERTIFICATE_RESPONSE
	    public static   final byte  SIGN_HASH_REQUEST=20;             ///< VIA_COMMAND_SIGN_HASH_REQUEST
	    public static   final byte  SIGN_HASH_RESPONSE=21;            ///< VIA_COMMAND_SIGN_HASH_RESPONSE
	    public static   final byte  VIA_NOTIFICATION=22;              ///< VIA_COMMAND_VIA_NOTIFICATION

	    public static   final byte  VIA_COMMAND_MAX=VIA_NOTIFICATION; 
	} //ViaCommandTypeEnum;
	
	public final static class ViaFieldResultEnum {
	    public static   final byte  OK=0;                    ///< 0 command OK
	    
	    public static   final byte  FAIL=1;                  ///< 1 command fail
	    public static   final byte  INVAL_COMMAND=2;         ///< 2 invalid command
	    public static   final byte  INVAL_MAGIC=3;           ///< 3 invalid magic value
	    public static   final byte  MODULE_NOT_AVAIL=4;      ///< 4 module is not avaialble
	    public static   final byte  MODULE_ERROR=5;          ///< 5 internal module error
	    public static   final byte  ALREADY=6;               ///< 6 already attached
	    public static   final byte  NOT_ATTACHED=7;          ///< 7 not attached
	    public static   final byte  NOT_SUPPORTED=8;         ///< 8 not supported operation
	    public static   final byte  FAIL_INIT_MOCANA=9;      ///< 9 failed to initialize mocana
	    public static   final byte  FAIL_INIT_KERNEL_COMMUNICATOR=10;///< 10 failed to initialize kernel communicator
	    public static   final byte  NOT_INITIALIZED=11;      ///< 11 VIA module not initialized
	    public static   final byte  SESSION_NOT_ACTIVE=12;   ///< 12 VIA session is not active yet
	    public static   final byte  NO_CLIENT_CERTIFICATE=13;///< 13 VIA certificate not yet stored
	    public static   final byte  BAD_CLIENT_CERTIFICATE=14;///< 14 VIA Stored certificate is corrupt or the password for it is bad
	    public static   final byte  EAP_TYPE_NOT_SUPPORTED=15;///< 15 VIA EAP type not supported
	    
	    public static   final byte  VIA_COMMAND_RESULT_MAX=EAP_TYPE_NOT_SUPPORTED; 
	} // ViaFieldResultEnum;
	
	/** Field sizes in bytes */
	public final static class FieldSize {
		public static final int MAGIC_SIZE = SHORT_FIELD_SIZE;
		public static final int COMMAND_SIZE = BYTE_FIELD_SIZE;
		public static final int RESULT_SIZE = BYTE_FIELD_SIZE;
		public static final int LENGHT_SIZE = INT_FIELD_SIZE;
	}
	
	/*======================== Private nested classes ===========================*/

	private static abstract class BSecOutgoingRequest {
		private final ByteBuffer requestBuffer;
		private final byte requestCmd;
		
		public BSecOutgoingRequest(byte command, int dataSize) {
			requestCmd = command;
			int requestBodyLength = dataSize + FieldSize.MAGIC_SIZE + FieldSize.COMMAND_SIZE;
			int messageSize = requestBodyLength + FieldSize.LENGHT_SIZE;
			requestBuffer = ByteBuffer.allocate(messageSize).order(ByteOrder.LITTLE_ENDIAN);
			// Prepare common request fields
			requestBuffer.putInt(requestBodyLength);
			requestBuffer.put(command);
			requestBuffer.putShort(MAGIC);
		}

		/** Update message length field by real size of fields after it in the constructed buffer */ 
		protected BSecOutgoingRequest extendMsgLengthForBuffer (int bufSize) {
			int messageSize = requestBuffer.getShort(0) + bufSize; 
			requestBuffer.putInt(0, messageSize);
			return this;
		}

		/** Send request along with pointed data buffer and get response.<br> 
		 *  Data buffer must be prepared to send by constructed buffer  
		 *  
		 *  @param buffer  To send or null, if no need in sending buffer
		 *  @return        Response buffer, prepared to read sequentially
		 *  @throws ViaBSecIpcException
		 *  
		 */
		public ByteBuffer sendBuffForResponse(byte[] buffer) throws ViaBSecIpcException {
			Socket bSecd = null;
			try {
				bSecd = openBSecSocket();
				OutputStream oStream = bSecd.getOutputStream();
				oStream.write(requestBuffer.array());
				if (buffer != null) {
					oStream.write(buffer);
				}
				oStream.flush();
				DataInputStream iStream = new DataInputStream(bSecd.getInputStream());
				// Read response length
				byte[] sizeBuf = new byte[FieldSize.LENGHT_SIZE];
				iStream.readFully(sizeBuf);
				ByteBuffer responseBuffer = ByteBuffer.wrap(sizeBuf);
				int responseSize = responseBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				if (responseSize < 0) {
					bSecd.close();
					throw new ViaBSecIpcException("VIA bSec supplicant returns wrong response length " + responseSize);
				}
				// Read response buffer
				responseBuffer = ByteBuffer.allocate(responseSize).order(ByteOrder.LITTLE_ENDIAN);
				iStream.readFully(responseBuffer.array());
				bSecd.close();
				return responseBuffer;
			} catch (IOException e) {
				throw new ViaBSecIpcException ("VIA bSec supplicant request failed", e);
			} finally {
				if (bSecd != null) {
					try {
						bSecd.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		/**
		 * Send request and get response.<br>
		 * All fields of request must be alrady in constructed buffer    
		 * @return
		 * @throws ViaBSecIpcException
		 */
		public ByteBuffer sendForResponse() throws ViaBSecIpcException{
			return sendBuffForResponse(null);
		}

		/**
		 * Send request and get response, expecting pointed response code. Throws on wrong code.<br>
		 * All fields of request must be alrady in constructed buffer 
		 * @param expectedCode
		 * @return
		 * @throws ViaBSecIpcException
		 */
		public ByteBuffer sendForResponse(byte expectedCode) throws ViaBSecIpcException {
			return sendBuffForResponse (null, expectedCode);
		}

		/** Send pointed request buffer and get response.<br> 
		 *  Request buffer must be prepared to send by constructed buffer  
		 *  
		 *  @param requestBuffer  To send or null, if no need in sending data extras
		 *  @param expectedCode To compare with response code
		 *  @return        Response buffer, prepared to read sequentially
		 *  @throws ViaBSecIpcException
		 *  
		 */
		public ByteBuffer sendBuffForResponse(byte[] requestBuffer, byte expectedCode) throws ViaBSecIpcException{
			ByteBuffer resultBuffer = sendBuffForResponse(requestBuffer);
			byte result;
			try {
				result = resultBuffer.get();
			} catch (BufferUnderflowException e) {
				throw new ViaBSecIpcException("VIA bSec supplicant doesn't respond", e);
			}
			if (result != expectedCode) {
				throw new ViaBSecIpcException("VIA bSec supplicant returns " +
										" wrong response #" + result +
										" for request #" + requestCmd);
			}
			return resultBuffer;
		}
		
		public BSecOutgoingRequest put(byte[] value) {
			requestBuffer.put(value);						 
			return this;
		}
		
		/** @param value */
		public BSecOutgoingRequest putByte(byte value) {
			requestBuffer.put(value);						
			return this;
		}
		
		/** @param value */
		public BSecOutgoingRequest putInt(int value) {
			requestBuffer.putInt(value);
			return this;
		}
		
		/** @param value */
		public BSecOutgoingRequest putShort(short value) {
			requestBuffer.putShort(value);
			return this;
		}
		
		/**
		 * Send request with pointed data buffer and get response result. <br>
		 * All fields of request must be alrady in constructed buffer
		 * @param requestBuffer
		 * @return {@link #ViaFieldResultEnum}
		 * @throws ViaBSecIpcException
		 */
		public byte sendBuffForResult(byte[] requestBuffer, byte resultType) throws ViaBSecIpcException{
			ByteBuffer resultBuffer = sendBuffForResponse(requestBuffer, resultType);
			return resultBuffer.get();
		}
		
		/**
		 * @param resultType
		 * @return {@link #ViaFieldResultEnum}
		 * @throws ViaBSecIpcException
		 */
		public byte sendForResult (byte resultType) throws ViaBSecIpcException{
			return sendBuffForResult(null, resultType);
		}
	}

	//VIA_COMMAND_VIA_NOTIFICATION
	/** Notification types */
	public final static class ViaNotificationType {
		public static final byte VIA_NOTIFICATION_INVALID=-1; ///< invalid notification type
		
	    public static final byte SESSION_READY=0;         ///< VIA session is ready
	    public static final byte SESSION_TERMINATED=1;    ///< VIA session is terminated
	    public static final byte CHECK_CONNECTION=2;      ///< check VIA connection
	    
	    public static final byte VIA_NOTIF_TYPE_MAX=CHECK_CONNECTION;
	} //ViaNotificationType
	
	private static abstract class IncomingBSecCertRequest {
		protected final CertificateProvider mCertProvider;

		public IncomingBSecCertRequest(CertificateProvider certProvider) {
			mCertProvider = certProvider;
		}
		
		protected boolean checkMagic (ByteBuffer requestBuffer) {
			if (requestBuffer.getShort() != MAGIC) {
				Log.e(TAG, "Wrong MAGIC in incoming bSec request #" + requestBuffer.get(0));
				return false;
			}
			return true;
		}
	}
	
	/**
	 *  VIA_COMMAND_STORE_CLIENT_CERTIFICATE_REQUEST<br>
	 *  Client certificate uploading command, sent to bSec at it's initialization   
	 */
	public static class StoreClientCertRequest extends BSecOutgoingRequest {
		private static final int DATA_SIZE = INT_FIELD_SIZE;

		private final byte[] mCertificate;
		
		 public StoreClientCertRequest(byte[] certificate){
			super(ViaCommandTypeEnum.STORE_CLIENT_CERTIFICATE_REQUEST, DATA_SIZE);
			int certSize = certificate != null? certificate.length : 0;
			 putInt (certSize);
			 extendMsgLengthForBuffer(certSize);
			 mCertificate = certificate;
		 }
		 
		
		 public byte sendForResult() throws ViaBSecIpcException {
			 return super.sendBuffForResult(mCertificate, ViaCommandTypeEnum.STORE_CLIENT_CERTIFICATE_RESPONSE);
		 }
	}

	/**
	 * VIA_COMMAND_SIGN_HASH_REQUEST<br>
	 * Signing a data hash with User certificate's private key
	 */
	public static class SignHashRequest extends IncomingBSecCertRequest {
		private final static short RESPONSE_DATA_SIZE = INT_FIELD_SIZE;

		public SignHashRequest(CertificateProvider certProvider) {
			super(certProvider);
		}

		private void sendSignature (OutputStream oStream, byte[] signature) {
			try {
				new OutgoungBSecResponse (ViaCommandTypeEnum.SIGN_HASH_RESPONSE,
						ViaFieldResultEnum.OK, RESPONSE_DATA_SIZE)
				.extendMsgLengthForBuffer(signature.length)
				.putInt(signature.length)
				.sendBuff(oStream, signature);
				Log.i(TAG, "Hash signature sent");
			} catch (ViaBSecIpcException e1) {
				Log.e(TAG, "Failed to send signature to bSec", e1);
			}
		}

		/**
		 * Reply to incoming request with non-successful result and provided reason  
		 */
		private void sendResponse(OutputStream oStream, byte result) {
			try {
				new OutgoungBSecResponse (ViaCommandTypeEnum.SIGN_HASH_RESPONSE, 
						result, RESPONSE_DATA_SIZE)
				.putInt (0).send(oStream);
			} catch (ViaBSecIpcException e1) {
				Log.e(TAG, "Response to bSec failed", e1);
			}
		}

		/**
		 * @param requestBuffer positioned at the magic field
		 * @param oStream
		 */
		public void process(ByteBuffer requestBuffer, OutputStream oStream) {
			if (!checkMagic (requestBuffer)) {
				sendResponse (oStream, ViaFieldResultEnum.INVAL_MAGIC);
				return;
			}
			int maxSignatureLength = requestBuffer.getInt();
			int dataSize = requestBuffer.getInt();
			if (dataSize != requestBuffer.remaining()) {
				Log.e(TAG, "Wrong message length of VIA_COMMAND_SIGN_HASH_REQUEST");	
				sendResponse (oStream, ViaFieldResultEnum.INVAL_COMMAND);
				return;
			}
			byte[] hash = new byte[dataSize];
			requestBuffer.get(hash);
			byte[] signature = mCertProvider.signData(hash);
			if (signature == null || signature.length > maxSignatureLength) {
				sendResponse (oStream, ViaFieldResultEnum.FAIL);
			} else {
				sendSignature (oStream, signature);
			}
		}
	}

	/**
	 * VIA_COMMAND_VERIFY_CERTIFICATE_REQUEST/RESPONSE pair<br>
	 */
	public static class VerifyCertificateRequest extends IncomingBSecCertRequest {
		private final static short RESPONSE_DATA_SIZE = BYTE_FIELD_SIZE;

		public VerifyCertificateRequest(CertificateProvider certProvider) {
			super(certProvider);
		}

		/**
		 * Reply to incoming request with flag of success and provided reason (with FAIL flag) 
		 */
		private void sendResponse(OutputStream oStream, byte readonWhyFail, boolean trusted) {
			try {
				new OutgoungBSecResponse (ViaCommandTypeEnum.VERIFY_CERTIFICATE_RESPONSE, 
					readonWhyFail, RESPONSE_DATA_SIZE)
					.putByte ((byte) (trusted? 1 : 0)).send(oStream);
			} catch (ViaBSecIpcException e1) {
				Log.e(TAG, "Response to bSec failed", e1);
			}
		}

		/**
		 * @param requestBuffer positioned at the magic field
		 * @param oStream
		 */
		public void process(ByteBuffer requestBuffer, OutputStream oStream) {
			if (!checkMagic (requestBuffer)) {
				sendResponse (oStream, ViaFieldResultEnum.INVAL_MAGIC, false);
				return;
			}
			boolean isServerCertificate = requestBuffer.get() != 0;
			int certSize =requestBuffer.getInt();
			if (certSize != requestBuffer.remaining()) {
				Log.e(TAG, "Wrong message length of VIA_COMMAND_VERIFY_CERTIFICATE_REQUEST");	
				sendResponse (oStream, ViaFieldResultEnum.INVAL_COMMAND, false);
				return;
			}
			InputStream certInputStream = new ByteArrayInputStream (requestBuffer.array(), 
				requestBuffer.position(), certSize);
			Boolean verified = mCertProvider.verifyCertificate(certInputStream, isServerCertificate);
			
			if (verified == null) {
				sendResponse (oStream, ViaFieldResultEnum.FAIL, false);
			} else {
				sendResponse (oStream, ViaFieldResultEnum.OK, verified);
				Log.i(TAG, "Certificate verification result: " 
					+ (verified ? "trusted" : "untrusted"));
			}
		}
	}

	/**
	 * Reply to bSec VIA_COMMAND_FIND_CERTIFICATE_REQUEST
	 */
	public static class FindCertificateRequest extends IncomingBSecCertRequest {
		private final static short RESPONSE_DATA_SIZE = INT_FIELD_SIZE;
		
		public static class ViaRdnAttrType {
			public static final short COMMON_NAME=         0;    //< ViaRdnAttrType as enum instead of OID 
			public static final short COUNTRY_NAME=        1;    //< ViaRdnAttrType as enum instead of OID
			public static final short STATE_OR_PROVIDENCE_NAME=2;//< ViaRdnAttrType as enum instead of OID
			public static final short LOCALITY=            3;    //< ViaRdnAttrType as enum instead of OID
			public static final short ORGANIZATION_NAME=   4;    //< ViaRdnAttrType as enum instead of OID
			public static final short ORGANIZATION_UNIT_NAME=5;  //< ViaRdnAttrType as enum instead of OID

			public static final short VIA_RDN_ATTR_MAX=ORGANIZATION_UNIT_NAME;
			
			public static String toString(short type) throws ParseException {
				switch (type) {
					case ViaRdnAttrType.COMMON_NAME : 			 return "CN";
					case ViaRdnAttrType.COUNTRY_NAME : 		 	 return "C";
					case ViaRdnAttrType.STATE_OR_PROVIDENCE_NAME: return "ST";
					case ViaRdnAttrType.LOCALITY: 		 		 return "L";
					case ViaRdnAttrType.ORGANIZATION_NAME: 		 return "O";
					case ViaRdnAttrType.ORGANIZATION_UNIT_NAME:  return "OU";
					default: throw new ParseException("Unknown ViaRdnAttrType value " + type, 0); 
				}
			}
		}
		
		public FindCertificateRequest(CertificateProvider certProvider) {
			super(certProvider);
		}

		/**
		 * Reply to incoming request with FAIL flag and provided reason  
		 */
		private void sendResponse(OutputStream oStream, byte readonWhyFail) {
			try {
				new OutgoungBSecResponse (ViaCommandTypeEnum.FIND_CERTIFICATE_RESPONSE, 
					readonWhyFail, RESPONSE_DATA_SIZE)
					.putInt (0).send(oStream);
			} catch (ViaBSecIpcException e1) {
				Log.e(TAG, "Response to bSec failed", e1);
			}
		}

		/**
		 * Send requested certificate to bSec along with OK flag
		 * @param oStream
		 * @param certificate
		 */
		private void sendCertificate (OutputStream oStream, byte[] certificate) {
			try {
				new OutgoungBSecResponse (ViaCommandTypeEnum.FIND_CERTIFICATE_RESPONSE, 
						ViaFieldResultEnum.OK, RESPONSE_DATA_SIZE)
				.extendMsgLengthForBuffer(certificate.length)
				.putInt(certificate.length)
				.sendBuff(oStream, certificate);
				Log.i(TAG, "Requested certificate has been sent");
			} catch (ViaBSecIpcException e1) {
				Log.e(TAG, "Failed to send certificate to bSec", e1);
			}
		}

		private static String[] readRdnAttributes(ByteBuffer requestBuffer) throws ParseException {
			short rdnAttrsNum = requestBuffer.getShort();	
			//-- Number of Rdn attributes
			if (rdnAttrsNum < 0) {
				throw new ParseException("Wrong number of RdnAttr " + rdnAttrsNum, requestBuffer.position());
			}
			String [] attributes = new String [rdnAttrsNum];
			short attrType;
			String attrValue;

			for (int i = 0; i < rdnAttrsNum; i++) {
				attrType = requestBuffer.getShort();
				short attrValueLength = requestBuffer.getShort();
				if (attrValueLength < 0 || attrValueLength > requestBuffer.remaining()) {
					throw new ParseException("Wrong RdnAttr value length " + attrValueLength, requestBuffer.position());
				}
				attrValue = new String (requestBuffer.array(), 
						requestBuffer.position(), attrValueLength);
				requestBuffer.position(requestBuffer.position() + attrValueLength);
				attributes[i] = ViaRdnAttrType.toString(attrType) + "=" + attrValue;
			}

			return attributes;
		}

		/**
		 * @param requestBuffer positioned at the magic field
		 * @param oStream
		 */
		public void process (ByteBuffer requestBuffer, OutputStream oStream) {
			if (!checkMagic (requestBuffer)) {
				sendResponse (oStream, ViaFieldResultEnum.INVAL_MAGIC);
				return;
			}
			String [] attributes;
			try {
				attributes = readRdnAttributes(requestBuffer);
				byte[] certificate = mCertProvider.findEncodedCertificate(attributes);
				if (certificate != null) {
					sendCertificate (oStream, certificate);
				} else {
					Log.i(TAG, "FindCertificateRequest failed");
					sendResponse (oStream, ViaFieldResultEnum.FAIL);
				}
			} catch (ParseException e) {
				Log.e(TAG, "Error during RdnAttr reading in VIA_COMMAND_FIND_CERTIFICATE_REQUEST", e);
				sendResponse (oStream, ViaFieldResultEnum.FAIL);
			} 
		}
		
	} //FindCertificateRequest
	
	private static class OutgoungBSecResponse {
		private final ByteBuffer mResponseBuffer;
		
		public OutgoungBSecResponse (byte commandType, byte result, int dataSize) {
			int magicLength = dataSize + FieldSize.COMMAND_SIZE + FieldSize.RESULT_SIZE;
			int messageSize = magicLength + FieldSize.LENGHT_SIZE;
			mResponseBuffer = ByteBuffer.allocate(messageSize).order(ByteOrder.LITTLE_ENDIAN);
			// Prepare common response fields
			mResponseBuffer.putInt(magicLength);
			mResponseBuffer.put(commandType);
			mResponseBuffer.put(result);
		}

		/** Update message length field by real size of fields after it in the constructed buffer */ 
		protected OutgoungBSecResponse extendMsgLengthForBuffer (int bufSize) {
			int messageSize = mResponseBuffer.getShort(0) + bufSize; 
			mResponseBuffer.putInt(0, messageSize);
			return this;
		}

		/** Send response and given buffer */
		protected void sendBuff (OutputStream oStream, byte[] buffer) throws ViaBSecIpcException {
			try {
				oStream.write(mResponseBuffer.array());
				if (buffer != null) {
					oStream.write(buffer);
				}
				oStream.flush();
			} catch (IOException e) {
				throw new ViaBSecIpcException ("Response to VIA bSec supplicant failed", e);
			}
		}
		
		public OutgoungBSecResponse putByte(byte value) {
			mResponseBuffer.put(value);						
			return this;
		}
		
		public OutgoungBSecResponse putInt(int value) {
			mResponseBuffer.putInt(value);
			return this;
		}
		
		public OutgoungBSecResponse putShort(short value) {
			mResponseBuffer.putShort(value);
			return this;
		}
		
		protected void send (OutputStream oStream) throws ViaBSecIpcException{
			sendBuff(oStream, null);
		}
	}
	
}
