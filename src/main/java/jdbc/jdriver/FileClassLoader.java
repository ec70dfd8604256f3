/*
 * Loads classes by name in a fixed order: a class this loader already defined is reused, the
 * system class loader is asked next, and only then are the class bytes read from the
 * java.class.path entries and defined here. loadClass drives that order and turns any read failure
 * into ClassNotFoundException. loadClassData walks the class path in order, searching .zip
 * archives, .jar archives and plain directories, and returns the bytes of the first match.
 */
package jdbc.jdriver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileClassLoader extends ClassLoader {

  public FileClassLoader() {}

  /**
   * Overrides the two-argument form, which ClassLoader.loadClass(String) calls with resolve false,
   * so every lookup through this loader follows the order below.
   */
  protected Class loadClass(String name, boolean resolve)
       throws ClassNotFoundException {
      // Finds only classes this loader defined itself; reusing them matters because defining the
      // same name twice in one loader throws LinkageError.
      Class c = findLoadedClass(name);

      if (c == null) {
          try {
              // Any failure from the system loader is swallowed, leaving c null so the class-path
              // search runs.
              c = findSystemClass(name);
          } catch (Exception e) {}
      }
  
      // If still not found, then continue only if class file exists
      if (c == null) {
          try {
              // loadClassData returns the complete class-file bytes or throws IOException, never
              // null, and a class found nowhere also arrives here as that IOException.
              byte[] data = loadClassData(name);
              c = defineClass(name,data,0,data.length);
              if (c == null) 
                  throw new ClassNotFoundException(name);
          } catch (IOException e) {
              throw new ClassNotFoundException("Error reading file: " + name);
          }
      }
      if (resolve)
          resolveClass(c);
      return c;
  }

  /**
   * Takes a dotted class name: jdbc.jdriver.JDump gives searchFile jdbc.jdriver.JDump.class and
   * internalSearchFile jdbc/jdriver/JDump.class, and the first class-path entry that yields a
   * match wins.
   */
  private byte[] loadClassData(String filename) throws IOException {
      String searchFile   = null;
      String internalSearchFile = null;
      String nextToken    = null;
      
      searchFile = filename + ".class";
      internalSearchFile = filename.replace('.','/') + ".class";

      // path.separator is ':' on Unix-like systems and ';' on Windows; StringTokenizer skips empty
      // entries between adjacent separators.
      String delimiter = System.getProperty("path.separator");
      String classPath = System.getProperty("java.class.path"); 
      
      StringTokenizer stok = new StringTokenizer(classPath,delimiter,false);
        
      while (stok.hasMoreTokens()) {
          nextToken = stok.nextToken();
          File testDir = new File(nextToken);
        
          if (testDir.exists() ) {
                     
              // Zip archive?
              if (nextToken.endsWith(".zip")) {     
                  try {
                      ZipFile myZip = new ZipFile(nextToken);
                      try {
                      Enumeration myZipEntries = myZip.entries();
                      ZipEntry myZipEntry = null;
                      InputStream myInputStream  = null;
                      String outputString        = null;
                      byte [] inputData          = null;
                      int zipSize                = 0;
                      String zipEntryString      = null;
                      while (myZipEntries.hasMoreElements()) {
                          myZipEntry = (ZipEntry) myZipEntries.nextElement();
                          zipEntryString = myZipEntry.toString();
                          // Archive entry names use '/' separators, hence the comparison with
                          // internalSearchFile; a ZipEntry's toString is its name.
                          if (zipEntryString.equals(internalSearchFile)) {
                              // getSize is the uncompressed length of the entry, which sizes the
                              // buffer that readFully must fill.
                              zipSize = (int) myZipEntry.getSize();
                              myInputStream = myZip.getInputStream(myZipEntry);
                              inputData= new byte[zipSize];
                              // The whole entry is read before the array is returned.
                              new DataInputStream(myInputStream).readFully(inputData);
                              myInputStream.close();
                              return inputData;
                          }
                      }
                      } finally {
                          // Runs on the return above too, so the archive is closed whether or not
                          // the class was in it.
                          myZip.close();
                      }
                  } catch (IOException e) {
                      // An unreadable archive is ignored and the search moves on to the next
                      // class-path entry.
                      ;
                  }
              } else {
              
                  // Jar file?
                  if (nextToken.endsWith(".jar")) {  
                      try {
                          // Same scan as the zip branch; JarFile extends ZipFile, so its entry
                          // names also use '/'.
                          JarFile myJar = new JarFile(nextToken);
                          try {
                          Enumeration myJarEntries = myJar.entries();
                          JarEntry myJarEntry = null;
                          InputStream myInputStream  = null;
                          String outputString        = null;
                          byte [] inputData          = null;
                          int jarSize                = 0;
                          String jarEntryString      = null;
                          while (myJarEntries.hasMoreElements()) {
                              myJarEntry = (JarEntry) myJarEntries.nextElement();
                              jarEntryString = myJarEntry.toString();
                              if (jarEntryString.equals(internalSearchFile)) {
                                  jarSize = (int) myJarEntry.getSize();
                                  myInputStream = myJar.getInputStream(myJarEntry);
                                  inputData= new byte[jarSize];
                                  new DataInputStream(myInputStream).readFully(inputData);
                                  myInputStream.close();
                                  return inputData;
                              }
                         }
                          } finally {
                              myJar.close();
                          }
                     } catch (IOException e) {
                         ;
                     }
                 } else {            
                     // Treat as ordinary directory
                     
                     File testFile = new File(nextToken + "/" + searchFile);
                     // Directory entries are checked with searchFile, the dotted name plus .class,
                     // joined to the entry with '/'.
                     if (testFile.exists() ) {                
                         // The file length sizes the buffer; readFully fills it or throws, and a
                         // read error falls through to the next entry.
                         int size = (int) testFile.length();
                         byte buff[] = new byte[size];
                         try {
                             FileInputStream fis = new FileInputStream(testFile);
                             DataInputStream dis = new DataInputStream(fis);
                             dis.readFully(buff); // read the file
                             dis.close();
                             return buff;
                         } catch (IOException e) {
                             ;
                         }
                     } 
                 }
             }
         }
     }
     // Reached only after every class-path entry failed to yield the class.
     throw new IOException("File not found");
 }
}
