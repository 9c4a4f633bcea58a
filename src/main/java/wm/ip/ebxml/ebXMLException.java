/*
 * An exception that carries the fields of an ebXML error (code, severity, location, message and
 * code context) and converts to and from IData through IDataCodable. The one-argument constructor
 * fills defaults, getIData writes the fields plus a fixed softwareDetails entry, and setIData
 * reads them back.
 */
package wm.ip.ebxml;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class ebXMLException extends java.lang.Exception implements IDataCodable {
  String errorCode;
  String severity;
  String location;
  String errorMessage;
  String codeContext;

  public ebXMLException(String errorMessage) {
    super(errorMessage);
    errorCode = "Unknown";
    severity = "Error";
    location = "/soap:Envelope";
    this.errorMessage = errorMessage;
    this.codeContext = "http://www.ebxml.org/messageServiceErrors";
  }

  /**
   * codeContext is not set here and stays null, so getIData then writes a null codeContext.
   */
  public ebXMLException(String errorCode, String errorMessage, String severity, String location) {
    super(errorMessage);
    this.errorCode = errorCode;
    this.severity = severity;
    this.location = location;
    this.errorMessage = errorMessage;

  }

  public String getErrorCode() {
    return this.errorCode;
  }

  /**
   * Gets the errorMessage property (java.lang.String) value.
   * @return The errorMessage property value.
   */
  public String getErrorMessage() {
    return this.errorMessage;
  }

  public com.wm.data.IData getIData() {

    IData data = IDataFactory.create();
    IDataCursor cursor = data.getCursor();
    // Each insertAfter follows the previous one, so keys come out in this order with
    // softwareDetails last; setIData never reads softwareDetails back.
    cursor.insertAfter("codeContext", this.codeContext);
    cursor.insertAfter("errorCode", errorCode);
    cursor.insertAfter("severity", severity);
    cursor.insertAfter("location", location);
    cursor.insertAfter("errorMessage", errorMessage);
    cursor.insertAfter("softwareDetails", "Example Software, Inc.");

    cursor.destroy();
    return data;
  }

  /**
   * Gets the location property (java.lang.String) value.
   * @return The location property value.
   */
  public String getLocation() {
    return location;
  }

  /**
   * Gets the severity property (java.lang.String) value.
   * @return The severity property value.
   */
  public String getSeverity() {
    return this.severity;
  }

  /**
   * Each of the four main fields is cleared before its lookup, so a key absent from idata leaves
   * it null, while codeContext keeps its earlier value; a non-String value throws
   * ClassCastException. Throwable.getMessage() still returns the constructor's message, not the
   * one read here.
   */
  public void setIData(IData idata) {
    IDataCursor cursor = idata.getCursor();
    errorCode = null;

    if (cursor.first("errorCode")) errorCode = (String)cursor.getValue();
    severity = null;
    if (cursor.first("severity")) severity = (String)cursor.getValue();
    location = null;
    if (cursor.first("location")) location = (String)cursor.getValue();
    errorMessage = null;
    if (cursor.first("errorMessage")) errorMessage = (String)cursor.getValue();
    if (cursor.first("codeContext")) this.codeContext = (String)cursor.getValue();

    cursor.destroy();
  }
}
