/*
 * Wraps an existing SSLServerSocket and forwards its SSL configuration getters and setters, so
 * settings made through this object land on the wrapped socket. Only getNeedClientAuth answers by
 * itself.
 */
package zendania.ssl;

import java.io.IOException;

import javax.net.ssl.SSLServerSocket;

public class SSLServerSocketDebug extends SSLServerSocket
{

  /**
   * Receives every forwarded call; the protected constructor leaves it null, so forwarding methods
   * then throw NullPointerException.
   */
  private SSLServerSocket m_socket;

  protected SSLServerSocketDebug() throws IOException
  {

  }

  /**
   * The superclass constructor still runs and creates its own unbound socket; only the methods
   * overridden here reach the wrapped one.
   */
  public SSLServerSocketDebug(SSLServerSocket socket) throws IOException
  {
    m_socket = socket;
  }

  @Override
  public boolean getEnableSessionCreation()
  {
    boolean ret = m_socket.getEnableSessionCreation();
    return ret;
  }

  @Override
  public String[] getEnabledCipherSuites()
  {
    String[] ret = m_socket.getEnabledCipherSuites();
    return ret;
  }

  @Override
  public String[] getEnabledProtocols()
  {
    String[] ret = m_socket.getEnabledProtocols();
    return ret;
  }

  @Override
  public boolean getNeedClientAuth()
  {
    // Always false, whatever setNeedClientAuth passed to the wrapped socket.
    return false;
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    String[] ret = m_socket.getSupportedCipherSuites();
    return ret;
  }

  @Override
  public String[] getSupportedProtocols()
  {
    String[] ret = m_socket.getSupportedProtocols();
    return ret;
  }

  @Override
  public boolean getUseClientMode()
  {
    boolean ret = m_socket.getUseClientMode();
    return ret;
  }

  @Override
  public boolean getWantClientAuth()
  {
    boolean ret = m_socket.getWantClientAuth();
    return ret;
  }

  @Override
  public void setEnableSessionCreation(boolean flag)
  {
    m_socket.setEnableSessionCreation(flag);
  }

  @Override
  public void setEnabledCipherSuites(String[] suites)
  {
    m_socket.setEnabledCipherSuites(suites);
  }

  @Override
  public void setEnabledProtocols(String[] protocols)
  {
    m_socket.setEnabledProtocols(protocols);
  }

  @Override
  public void setNeedClientAuth(boolean need)
  {
    m_socket.setNeedClientAuth(need);
  }

  @Override
  public void setUseClientMode(boolean mode)
  {
    m_socket.setUseClientMode(mode);
  }

  @Override
  public void setWantClientAuth(boolean want)
  {
    m_socket.setWantClientAuth(want);
  }

}
