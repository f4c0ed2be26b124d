/*
 * Result callback for Http: success flag, body string or Exception, and the caller's tag.
 */
package net.garvoto.library.network;

public interface HttpListener {
	void onHttpFinish(boolean isSuccess, Object response, Object tag);
}
