/*
 * Integer result codes for network service calls; ErrorDialoger maps the three error codes to
 * messages.
 */
package com.valrevan;

public interface GlobalDefinitions {
	
	final int NetworkServiceResult_NotINIT			=		-1;
	final int NetworkServiceResult_Success			=		0;
	final int NetworkServiceResult_ClientError		=		1;
	final int NetworkServiceResult_ServerError		=		2;
	final int NetworkServiceResult_Error			=		3;	
	
}
