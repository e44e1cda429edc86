package com.cyletra.via;

/**
 * 
 * Entity type name : ViaMGMTTypes
 * 
 * Types used by the VIA management interface.
 */
public class ViaMGMTTypes {

	/**
	 * Connection state
	 */
	public enum VIA_MGMT_CONN_STATE {
		DISCONNECTED, /**< Disconnected */
		CONNECTING, /**< Connecting */
		DISCONNECTING, /**< Disconnecting */
		CONNECTED, /**< Connected */
        SUSPENDED, /**< Connection suspended */
        UNKNOWN /**< Invalid state */	
	};
	/**
	 * Management message ID, used to identify messages received by VIA
	 */
	public enum VIA_MGMT_MSG_ID {
	    VPN_CONNECT, /**< Initiate VPN connection command.  **/
	    VPN_DISCONNECT, /**< Initiate VPN disconnection command.   **/
	    VPN_STATE, /**< VPN network state response message, contains the current VPN state **/
	    VPN_STATE_BROADCAST, /**< VPN network broadcast message, contains updated VPN state **/
	    PROFILE_DOWNLOAD, /**< Download profile command **/
	    PROFILE_DELETE, /**< Delete profile command  **/
	    CERT_ADD, /**< Add certificate command  **/
	    CERT_REMOVE, /**< Remove certificate command  **/
	    VPN_CONNECTION_INFO, /**< VPN connection information message **/
	    SET_DEFUALT_SERVER, /**< Set default server command **/
	    CERT_GET_LIST, /**< Get list of store certificates command **/
	    CERT_REMOVE_ALL /**< Removes all  certificates command **/
	}; 	
	/**
	 * Return code, used to send return code response from VIA to the sender of a previous message
	 */
	public enum VIA_MGMT_RET_CODE {
	    SUCCESS, /**< Operation finished with a success status **/
	    ERROR_GENERAL, /**< Operation failed with a general error **/
	    ERROR_BAD_PARAMETER, /**< Bad parameters were passed in the message **/
	    ERROR_BAD_VPN_STATE, /**< Operation not allowed in current VPN network state  **/
	    ERROR_NO_NETWORK, /**< There is no network to complete the operation **/
	    ERROR_NO_CONFIG, /**< There is no configuration profile to complete the operation  **/
	    ERROR_INVALID_MSG_ID, /**< Invalid message ID **/
	    ERROR_PROFILE_ALREADY_PRESENT, /**< Profile is already present on the device **/
	    ERROR_PROFILE_DOWNLOAD_FAILED_AFTER_LOGIN, /**< Profile download failed after login **/
	    ERROR_INVALID_CREDENTIALS, /**< Invalid credentials for login **/
	    ERROR_SERVER_UNREACHABLE, /**< Server is unreachable **/
	    ERROR_CERT_NOT_AVAILABLE /**< Certificate is not available **/
	}; 
}
