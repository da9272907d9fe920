package MidaVia;

/**
 * Thrown when an archive cannot be loaded or its servlets built; the message is recorded in the
 * handler's log as an EXCEP line.
 */
public class JSPloaderException extends Exception
{
  //error code given by the thrower, 0 when none
  int code;

  public JSPloaderException(JSPhandler jh, String msg)
  {
    this(jh, msg, 0);
  }
  public JSPloaderException(JSPhandler jh, String msg, int code)
  {
    super(msg);
    this.code = code;
    jh.log.exceptionPrint(msg);
  }
}
