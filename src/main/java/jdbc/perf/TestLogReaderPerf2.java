/*
 * Turns a plain-text performance log into SAX events, acting as an XMLReader so that any SAX
 * consumer can read the log as XML. parse(InputSource) reads the character stream line by line
 * inside a testresult root element. A line starting with the SQL or 4GL keyword hands the reader
 * to outputSQLSet or output4GLSet, which read the next lines of that record and emit a perfrun
 * element holding title, operation and value children. Lines that start with neither keyword are
 * dropped. All events go to the one ContentHandler field, so setContentHandler must be called
 * before parse.
 */
package jdbc.perf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class TestLogReaderPerf2 implements XMLReader {
  ContentHandler handler;
  String nsu = "";
  /**
   * One empty attribute set is shared by every startElement call, so no emitted element carries
   * attributes.
   */
  Attributes atts = new AttributesImpl();
  String rootElement = "testresult";

  String indent = "    ";

  // This app needs to look for SQL: and 4GL: to determine the context.
  String sqlKeyword = "SQL";
  /**
   * Both keywords are matched with a case-sensitive startsWith, so any line beginning with these
   * letters opens a record, with or without a following colon.
   */
  String fourglKeyword = "4GL";

  // This is the main part of the parser. It does all the reading
  // from the input  and converts it into SAX events.
  public void parse(InputSource input) throws IOException, SAXException {

    // Any exception is caught, including a SAXException from the handler, and its stack trace is
    // printed, so parse returns normally and the handler may never see endElement or endDocument.
    try {
      // parse the Input to XML
      Reader r = input.getCharacterStream();
      BufferedReader br = new BufferedReader(r);


      boolean eof = false;
      int foobar = 1;


      // First generate a start document and root node.
      handler.startDocument();
      // The root element opens before the loop and closes after it, so an input with no matching
      // lines still produces an empty testresult element.
      handler.startElement(nsu, rootElement, rootElement, atts);
      handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

      /*
      Current program behavior example:

      SQL: Inserts
      Elapsed time (seconds): 4.60
      Operations per second: 2169.56

      So process lines and generate startelement, characters, and endelement for each line
      */
      // Parse the data one record at a time.

      String line = null;
      // readLine returns null at end of stream, which ends the loop; lines consumed inside the
      // output methods are never tested here.
      while ((!eof) && (null != (line = br.readLine()))) {
        if (line.startsWith(sqlKeyword)) {
          outputSQLSet(br, line);
        } else if (line.startsWith(fourglKeyword)) {
          output4GLSet(br, line);
        } 
      }
      handler.endElement(nsu, rootElement, rootElement);
      // Send an endDocument to the app.
      handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
      handler.endDocument();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void outputSQLSet(BufferedReader br, String line) throws SAXException, IOException {
    handler.startElement(nsu, "perfrun", "perfrun", atts);
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
    handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
    handler.startElement(nsu, "title", "title", atts);
    handler.characters(line.toCharArray(), 0, line.length());
    handler.endElement(nsu, "title", "title");
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

    // An SQL record has two more lines; the elapsed-time line is read to move past it but is not
    // emitted.
    line = br.readLine();
    String ElapsedTime = line;
    line = br.readLine();

    // Dig the description out of here...
    // Operations per second: 2169.56
    int indexOfCol = line.indexOf(":");
    // The split is at the first colon, so "Operations per second: 2169.56" gives operation
    // "Operations per second" and value " 2169.56", leading space included. With no colon, indexOf
    // returns -1 and substring throws, which parse catches.
    String operationTitle = line.substring(0, indexOfCol);
    String operationNumber = line.substring(indexOfCol+1);

    handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
    handler.startElement(nsu, "operation", "operation", atts);
    handler.characters(operationTitle.toCharArray(), 0, operationTitle.length());
    handler.endElement(nsu, "operation", "operation");
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

    handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
    handler.startElement(nsu, "value", "value", atts);
    handler.characters(operationNumber.toCharArray(), 0, operationNumber.length());
    handler.endElement(nsu, "value", "value");
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

    handler.endElement(nsu, "perfrun", "perfrun");
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
  }

  public void output4GLSet(BufferedReader br, String line) throws SAXException, IOException {
    handler.startElement(nsu, "perfrun", "perfrun", atts);
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
    handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
    handler.startElement(nsu, "title", "title", atts);
    handler.characters(line.toCharArray(), 0, line.length());
    handler.endElement(nsu, "title", "title");
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

    // Read the next line to get the operation
    line = br.readLine();
    // A 4GL record's next two lines are used whole as the operation and the value, without any
    // colon split.
    String operationTitle = line;

    handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
    handler.startElement(nsu, "operation", "operation", atts);
    handler.characters(operationTitle.toCharArray(), 0, operationTitle.length());
    handler.endElement(nsu, "operation", "operation");
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);


    line = br.readLine();
    String operationNumber = line;
    handler.ignorableWhitespace(indent.toCharArray(), 0, indent.length());
    handler.startElement(nsu, "value", "value", atts);
    handler.characters(operationNumber.toCharArray(), 0, operationNumber.length());
    handler.endElement(nsu, "value", "value");
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);

    handler.endElement(nsu, "perfrun", "perfrun");
    handler.ignorableWhitespace("\n".toCharArray(), 0, 1);
  }

  /**
   * Replaces the handler that receives every event from parse and the two output methods.
   */
  public void setContentHandler(ContentHandler handler) {
    this.handler = handler;
  }

  public ContentHandler getContentHandler() {
    return this.handler;
  }

  public void setErrorHandler(ErrorHandler handler) {
    // Don't do anything here
  }

  public ErrorHandler getErrorHandler() {
    return null;
  }

  public void parse(String systemId) throws IOException, SAXException {

  }

  public DTDHandler getDTDHandler() {
    return null;
  }

  public EntityResolver getEntityResolver() {
    return null;
  }

  public void setEntityResolver(EntityResolver resolver) {
  }

  public void setDTDHandler(DTDHandler handler) {
  }

  public Object getProperty(String name) {
    return null;
  }

  public void setProperty(String name, Object value) {
  }

  public void setFeature(String name, boolean value) {
  }

  public boolean getFeature(String name) {
    return false;
  }

}
