package com.torlevio.u.nabto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.nabto.api.TorlevioNabtoApi;
import com.nabto.api.NabtoState;
import com.nabto.api.NabtoStatus;
import com.nabto.api.Session;
import com.nabto.api.Tunnel;
import com.nabto.api.TunnelInfo;
import com.nabto.api.UrlFetchResult;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

public class TorlevioNabtoActivityHelper {
	/**
	 * Should match a string in the uDevice html pages templates.<br>
	 * Used when the uDevice is sending a new login page instead of the content that is expected.
	 */
	static final String WEB_LOGIN_FAILED_TAG_ON_RETURNED_PAGE = "Account/LogOn";
	/**
	 * One lock shared by all instances guards the api, session and tunnel fields. It is reentrant
	 * because openTunnel already holds it when it calls closeTunnel, which takes it again.
	 */
	private static final ReentrantLock m_nabtoAccessLock = new ReentrantLock();
	private TorlevioNabtoApi m_nabtoApi = null;
	private Session m_nabtoSession = null;
	private Tunnel m_nabtoTunnel = null;
	private int m_tunnelDevicePort = -1;
	private String m_email = null;
	private String m_pwd = null;

	// url loading temp cache
	private String m_bufferedUrlRequest = null;
	private UDeviceResponse m_bufferedUrlResponse = null;

	private UDeviceResponse m_tunnelOpenResponse;

	public TorlevioNabtoActivityHelper(String email, String password) {
		m_email = email;
		m_pwd = password;
	}

	/**
	 * stop session + tunnel keeping the api
	 * @param isShuttingDown specify true to shutdown the nabto api too (more time to "resume")
	 */
	public void stop(boolean isShuttingDown) {
		// Each step has its own try, so a failure in one does not skip the later ones.
		m_nabtoAccessLock.lock();
		try {
			try {
				if (m_nabtoApi != null)
					closeTunnel(null, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (m_nabtoSession != null && m_nabtoApi != null) {
					m_nabtoApi.pause(m_nabtoSession);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (m_nabtoApi != null && isShuttingDown) {
					m_nabtoApi.shutdown();
					m_nabtoApi = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The session is always dropped, so the next getNabtoOpenedSession opens a fresh one,
			// even when the api is kept.
			m_nabtoSession = null;
		} finally {
			m_nabtoAccessLock.unlock();
		}
	}

	/**
	 * @return 0 for not in progress (check for error using getuOpenConnectionResultAsResponse),
	 * 1 otherwise (check progress using getuOpenConnectionResultAsResponse).
	 */
	public int openTunnel(Context context, String uDevice, int uDevicePort) {
		boolean doTry = true;
		int nbTries = 0;
		int retVal = 1;
		while (doTry) {
			retVal = 1;
			doTry = false;
			// At most three passes. A pass is repeated only when the tunnel reports
			// API_NOT_INITIALIZED; on the fourth, the cached response is cleared and 0 is
			// returned.
			if (nbTries > 2) { // to prevent unwanted infinite retrying
				resetTunnelOpenResponseFromDevice(uDevice, uDevicePort);
				retVal = 0;
				break;
			}
			++nbTries;
			// Takes the lock itself and throws IllegalStateException out of openTunnel if the api
			// cannot start or no session opens.
			getNabtoOpenedSession(context);
			m_nabtoAccessLock.lock();
			try {
				boolean isTunnelOpen = false;
				if (m_tunnelDevicePort == uDevicePort && m_nabtoTunnel != null
						&& m_nabtoTunnel.getStatus() == NabtoStatus.OK) {
					TunnelInfo curTunnelInfo = getTunnelInfo();
					if (curTunnelInfo != null && curTunnelInfo.getNabtoStatus() == NabtoStatus.OK
							&& curTunnelInfo.getNabtoState() != NabtoState.CLOSED
							&& curTunnelInfo.getNabtoState() != NabtoState.FAILED) {
						// A tunnel waiting to reconnect counts as not open, so a new one is opened
						// below.
						if (curTunnelInfo.getNabtoState() == NabtoState.READY_FOR_RECONNECT) {
							// reconnect first
							isTunnelOpen = false;
						} else {
							isTunnelOpen = true;
						}
					} else {
						if (curTunnelInfo.getNabtoStatus() == NabtoStatus.API_NOT_INITIALIZED) {
							m_nabtoSession = null; // the next pass opens it again, starting the api
							doTry = true; // try again after reopening the session
						}
						isTunnelOpen = false;
					}
				} else if (m_tunnelDevicePort != uDevicePort) {
					// close existing tunnel
					closeTunnel(uDevice, m_tunnelDevicePort);
					isTunnelOpen = false;
				}

				// While doTry is set, opening is skipped so the next pass runs after the session
				// check.
				if (!isTunnelOpen && !doTry) {
					resetTunnelOpenResponseFromDevice(uDevice, uDevicePort);
					if (!openTunnelForReal(uDevice, uDevicePort)) {
						retVal = 0;
					}
				}
			} finally {
				m_nabtoAccessLock.unlock();
			}
		}
		return retVal;
	}

	private boolean openTunnelForReal(String uDevice, int uDevicePort) {
		boolean opened = false;
		// The caller must hold the lock. The local port actually used is read later from
		// TunnelInfo.getNabtoPort(). A tunnel still held, such as one waiting to reconnect, is
		// closed first.
		closeTunnel(uDevice, uDevicePort);
		m_nabtoTunnel = m_nabtoApi.nabtoTunnelOpenTcp(0, uDevice, "127.0.0.1", uDevicePort, m_nabtoSession);
		m_tunnelDevicePort = uDevicePort;
		if (m_nabtoTunnel == null || m_nabtoTunnel.getStatus() != NabtoStatus.OK) {
			m_nabtoTunnel = null;
			// A port of -1 means no tunnel, so no later request can match it.
			m_tunnelDevicePort = -1;
		} else {
			opened = true;
		}
		return opened;
	}

	public void closeTunnel(String uDevice, int uDevicePort) {
		m_nabtoAccessLock.lock();
		try {
			// Exceptions are swallowed; the fields are cleared in finally whether or not the close
			// ran.
			if (m_nabtoTunnel != null && m_nabtoTunnel.getStatus() == NabtoStatus.OK)
				m_nabtoApi.nabtoTunnelCloseTcp(m_nabtoTunnel);
		} catch (Exception e) {
		} finally {
			m_nabtoTunnel = null;
			m_tunnelDevicePort = -1;
			// Clearing the cached result makes the next poll read the tunnel state again.
			resetTunnelOpenResponseFromDevice(uDevice, uDevicePort);
			m_nabtoAccessLock.unlock();
		}
	}

	public TunnelInfo getTunnelInfoFromDevice(String uDevice, int uDevicePort) {
		// Only the port is compared; uDevice plays no part.
		return m_tunnelDevicePort == uDevicePort ? getTunnelInfo() : null;
	}

	public TunnelInfo getTunnelInfo() {
		return m_nabtoApi == null || m_nabtoTunnel == null || m_nabtoTunnel.getStatus() != NabtoStatus.OK ? null
				: m_nabtoApi.nabtoTunnelInfo(m_nabtoTunnel);
	}

	private void setTunnelOpenResponseFromDevice(String uDevice, int uDevicePort, TunnelInfo curTunnel) {
		m_tunnelOpenResponse = new UDeviceResponse();
		m_tunnelOpenResponse.resval = 1;
		m_tunnelOpenResponse.msg = "127.0.0.1:" + curTunnel.getNabtoPort();
	}

	private void resetTunnelOpenResponseFromDevice(String uDevice, int uDevicePort) {
		// Only one result is cached, whatever device or port is passed.
		m_tunnelOpenResponse = null;
	}

	private UDeviceResponse getTunnelOpenResponseFromDevice(String uDevice, int uDevicePort) {
		return m_tunnelOpenResponse;
	}

	/**
	 * @return UDeviceResponse,<br>stati: 0 for not opened, 1 for opened, 2 for opening.<br>
	 * if state = 0:msg = "error"<br>
	 * if state = 2:msg = "connecting"
	 * if state = 1: msg = the localport to connect to ("127.0.0.1:9876"
	 */
	public UDeviceResponse getuOpenConnectionResultAsResponse(String uDevice, int uDevicePort) {
		// Once a result is cached it is returned unchanged until something resets it.
		UDeviceResponse outResponse = this.getTunnelOpenResponseFromDevice(uDevice, uDevicePort);
		if (outResponse == null) {
			outResponse = new UDeviceResponse();
			try {
				TunnelInfo curTunnel = getTunnelInfoFromDevice(uDevice, uDevicePort);
				if (curTunnel != null && curTunnel.getNabtoStatus() == NabtoStatus.OK
						&& curTunnel.getNabtoState() != NabtoState.CLOSED
						&& curTunnel.getNabtoState() != NabtoState.FAILED) {
					// Relies on the declaration order of NabtoState: states declared after UNKNOWN
					// count as opened, and the rest as still connecting.
					if (curTunnel.getNabtoStatus() == NabtoStatus.OK
							&& curTunnel.getNabtoState().ordinal() > NabtoState.UNKNOWN.ordinal()) {
						this.setTunnelOpenResponseFromDevice(uDevice, uDevicePort, curTunnel);
						outResponse = this.getTunnelOpenResponseFromDevice(uDevice, uDevicePort);
					} else {
						boolean outResponseIsSet = false;
						if (curTunnel.getNabtoState() == NabtoState.READY_FOR_RECONNECT) {
							// reconnect
							m_nabtoAccessLock.lock();
							try {
								if (!openTunnelForReal(uDevice, uDevicePort)) {
									outResponseIsSet = true;
									outResponse.resval = 0;
									outResponse.msg = "error";
								}
							} finally {
								m_nabtoAccessLock.unlock();
							}
						}
						if (!outResponseIsSet) {
							outResponse.resval = 2;
							outResponse.msg = "connecting";
						}
					}
				} else {
					outResponse.resval = 0;
					outResponse.msg = "error";
				}
			} catch (Exception e) {
				outResponse.resval = 0;
				outResponse.msg = "error";
			}
		}
		return outResponse;
	}

	public void startuLocalhostUrlLoad(Context context, String uDevice, int uDevicePort, String urlToLoad,
			String someTokenId) {
		this.openTunnel(context, uDevice, uDevicePort);
		this.bufferUrlGetRequestOnTunnel(urlToLoad);
	}

	/**
	 * @return ONLY if:<br>
	 * state = 3, means not logged in anymore on uDevice,<br>
	 * state = 1, means success,<br>
	 * state = 0, means error,<br>
	 * state = 2, means not finished,<br>
	 * if state = 2, msg = "requesting"<br>
	 * if state = 1, msg = the html source<br>
	 * if state = 0, msg = "error"
	 */
	public UDeviceResponse getuLocalhostUrlLoadResult(Context context, String uDevice, String someTokenId) {
		UDeviceResponse retVal = null;
		try {
			if (this.m_bufferedUrlRequest != null) {
				// Polls the port of the current tunnel, not one passed by the caller.
				UDeviceResponse curResponse = this.getuOpenConnectionResultAsResponse(uDevice, this.m_tunnelDevicePort);
				retVal = curResponse;
				if (retVal.resval == 1) {
					String curHostAndPort = retVal.msg;
					// A null response means the buffered URL has not been sent yet. After sending,
					// polls see "requesting" until the task stores its result.
					retVal = this.getBufferedUrlGetResponseOnTunnel();
					if (retVal == null)
						retVal = this.sendBufferedUrlGetRequestOnTunnelAsync(context, curHostAndPort);
				}
			}
		} catch (Exception e) {
		}
		if (retVal == null) {
			retVal = new UDeviceResponse();
			retVal.resval = 0;
			retVal.msg = "error";
		}
		return retVal;
	}

	public void bufferUrlGetRequestOnTunnel(String newUrlToLoad) {
		// Drops the old result so the next poll sends the new URL instead of returning stale
		// content.
		this.setBufferedUrlGetResponseOnTunnel(null);
		m_bufferedUrlRequest = newUrlToLoad;
	}

	/**
	 * @return UDeviceResponse;<br>stati: 3 means not logged in anymore,
	 * 1 means success, 0 means error, 2 means not finished.<br>
	 * if state = 2:msg = "requesting"<br>
	 * if state = 1: msg = the content
	 * if state = 0: msg = "error"
	 * if state = 3: msg = ""
	 */
	public UDeviceResponse getBufferedUrlGetResponseOnTunnel() {
		return m_bufferedUrlResponse;
	}

	public void setBufferedUrlGetResponseOnTunnel(UDeviceResponse newResponse) {
		m_bufferedUrlResponse = newResponse;
	}

	/**
	 * @return same as getBufferedUrlGetResponseOnTunnel(), the "requesting" state while the request runs
	 */
	public UDeviceResponse sendBufferedUrlGetRequestOnTunnelAsync(Context context, String tunnelHostAndPort) {
		String urlToGet = "http://" + tunnelHostAndPort + this.m_bufferedUrlRequest;
		final String requestedUrl = this.m_bufferedUrlRequest;
		AsyncTask<String, Void, UDeviceResponse> fetchTask = new AsyncTask<String, Void, UDeviceResponse>() {
			@Override
			protected UDeviceResponse doInBackground(String... urlStrings) {
				UDeviceResponse responseToGet = new UDeviceResponse();
				responseToGet.resval = 1;
				responseToGet.msg = "";
				try {
					String curUrl = urlStrings[0];
					boolean retry = true;
					int nbTries = 0;
					while (retry) {
						++nbTries;
						retry = false;
						// Allows two attempts, and only a 503 causes the second. A second 503
						// returns null, which ends up as an error.
						if (nbTries >= 3) {
							return null;
						}
						URL url = new URL(curUrl);
						// The tunnel end is on this device's loopback, so the request bypasses any
						// proxy.
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
						urlConnection.setReadTimeout(10000 /* milliseconds */);
						urlConnection.setConnectTimeout(15000 /* milliseconds */);
						try {
							urlConnection.connect();
							int respStatus = urlConnection.getResponseCode();
							if (respStatus == HttpURLConnection.HTTP_FORBIDDEN ||
									respStatus == HttpURLConnection.HTTP_UNAUTHORIZED ||
									respStatus == HttpURLConnection.HTTP_BAD_REQUEST) {
								// probably logged out
								responseToGet.resval = 3;
							} else if (respStatus == HttpURLConnection.HTTP_UNAVAILABLE) {
								retry = true;
							} else {
								if (respStatus == HttpURLConnection.HTTP_OK) {
									String pageContent = null;
									int contentLength = urlConnection.getContentLength();
									// An unknown length (-1) or a zero length leaves pageContent null,
									// which is reported as logged out (3).
									if (contentLength > 0) {
										char[] buffer = new char[contentLength];
										InputStream stream = new BufferedInputStream(urlConnection.getInputStream());
										InputStreamReader reader = new InputStreamReader(stream);
										int curOffset = 0;
										boolean doContinue = true;
										do {
											// Reads until contentLength chars are in the buffer or
											// the stream ends.
											int nbRead = reader.read(buffer, curOffset, contentLength - curOffset);
											if (nbRead > 0)
												curOffset += nbRead;
											if (nbRead < 0 || curOffset >= contentLength)
												doContinue = false;
										} while (doContinue);
										pageContent = new String(buffer, 0, curOffset);
									}
									if (pageContent == null || contentLength == 0) {
										responseToGet.resval = 3;
									} else {
										// A 200 that carries the login page means the device
										// session has expired.
										if (pageContent.contains(WEB_LOGIN_FAILED_TAG_ON_RETURNED_PAGE)) {
											responseToGet.resval = 3;
										} else {
											responseToGet.resval = 1;
											responseToGet.msg = pageContent;
										}
									}
								} else {
									// Any other status becomes null, and onPostExecute turns that
									// into an error.
									responseToGet = null; // unspecified error
								}
							}
						} finally {
							try {
								urlConnection.disconnect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					return responseToGet;
				} catch (Exception e) {
					responseToGet = null; // unspecified error
				}
				return responseToGet;
			}

			@Override
			protected void onPostExecute(UDeviceResponse responseToGet) {
				// Runs on the UI thread. Only here does a finished fetch replace the "requesting"
				// entry, and only while its URL is still the buffered one.
				if (!requestedUrl.equals(m_bufferedUrlRequest))
					return;
				if (responseToGet == null) {
					responseToGet = new UDeviceResponse();
					responseToGet.resval = 0;
					responseToGet.msg = "error";
				}
				TorlevioNabtoActivityHelper.this.setBufferedUrlGetResponseOnTunnel(responseToGet);
			}
		};
		UDeviceResponse curVal = new UDeviceResponse();
		curVal.resval = 2;
		curVal.msg = "requesting";
		// The "requesting" entry is stored before execute so that a poll in between sees state 2.
		this.setBufferedUrlGetResponseOnTunnel(curVal);
		fetchTask.execute(urlToGet);
		return this.getBufferedUrlGetResponseOnTunnel();
	}

	public byte[] sendNabtoGetBytes(Context context, String uDevice, String cmd) {
		getNabtoOpenedSession(context);
		final String fetchUrl
				= "nabto://"
				+ "55555555555555555555555555555555"
				+ ".433.devices.example/"
				+ "radio_send.json?transmissions=1&interTransmissionDelay=40&dataElements=1&data=11";
		// The URL is fixed. A status other than OK throws IllegalStateException.
		UrlFetchResult urlResult = m_nabtoApi.fetchUrl(fetchUrl, m_nabtoSession);
		if (urlResult.getNabtoStatus() != NabtoStatus.OK) {
			String errResultMsg = "Could not fetch url correctly: " + urlResult.getNabtoStatus();
			throw new IllegalStateException(errResultMsg);
		}
		return urlResult.getResult();
	}

	private Session getNabtoOpenedSession(Context context) {
		m_nabtoAccessLock.lock();
		try {
			if (m_nabtoApi == null) {
				m_nabtoApi = new TorlevioNabtoApi(context);
				NabtoStatus nStatus = m_nabtoApi.init(m_email, m_pwd);
				if (nStatus != NabtoStatus.OK)
					throw new IllegalStateException("could not initialise api " + nStatus);
				// A new api has no session yet, so one is opened below.
				m_nabtoSession = null;
			}
			if (m_nabtoSession == null) {
				m_nabtoSession = openSession(m_email, m_pwd);
				NabtoStatus nStatus = m_nabtoSession.getStatus();
				// With no profile, or a certificate or key that fails to open, a profile is
				// created and the session is opened one more time.
				if (nStatus == NabtoStatus.NO_PROFILE || nStatus == NabtoStatus.OPEN_CERT_OR_PK_FAILED) {
					nStatus = createProfile(context, m_email, m_pwd);
					if (nStatus == NabtoStatus.OK) {
						m_nabtoSession = openSession(m_email, m_pwd);
						nStatus = m_nabtoSession.getStatus();
					}
				}
				if (nStatus != NabtoStatus.OK)
					throw new IllegalStateException("could not open new session " + nStatus);
			}
		} finally {
			m_nabtoAccessLock.unlock();
		}
		return m_nabtoSession;
	}

	private Session openSession(String email, String password) {
		Session retSession = m_nabtoApi.openSession(email, password);
		NabtoStatus status = retSession.getStatus();
		// If the api was not started, it is started once and the call is repeated once.
		if (status == NabtoStatus.API_NOT_INITIALIZED) {
			initializeApi();
			retSession = m_nabtoApi.openSession(email, password);
			status = retSession.getStatus();
		}
		return retSession;
	}

	private void initializeApi() {
		m_nabtoApi.setStaticResourceDir();
		m_nabtoApi.startup();
	}

	private NabtoStatus createProfile(Context context, String email, String password) {
		NabtoStatus status;
		if (!getNetworkAccess(context)) {
			status = NabtoStatus.NO_NETWORK;
		} else {
			status = m_nabtoApi.createProfile(email, password);
			if (status == NabtoStatus.API_NOT_INITIALIZED) {
				initializeApi();
				status = m_nabtoApi.createProfile(email, password);
			}
		}
		return status;
	}

	private boolean getNetworkAccess(Context context) {
		boolean hasAccess = true;

		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NabtoStatus status = probeNetwork();

		if (status != NabtoStatus.OK) {

			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null && ni.isConnectedOrConnecting()) {
					// While the active network reports connecting, probes up to 10 times and
					// returns true as soon as it reports connected or a probe succeeds.
					for (int i = 0; i < 10; i++) {

						if (ni.isConnected()) {
							return hasAccess;
						}

						// driver not functional so try again.
						if (probeNetwork() == NabtoStatus.OK) {
							return hasAccess;
						}
					}
				}
			}

			// We still do not have access to an apparently connected
			// network, it is safest to give up.
			hasAccess = false;
		}
		return hasAccess;
	}

	private NabtoStatus probeNetwork() {
		NabtoStatus status = m_nabtoApi.nabtoProbeNetwork(2000, null);
		if (status == NabtoStatus.API_NOT_INITIALIZED) {
			initializeApi();
			status = m_nabtoApi.nabtoProbeNetwork(2000, null);
		}
		return status;
	}
}
