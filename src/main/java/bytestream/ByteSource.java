/*
 * Declares a reading contract over okio's Source. It groups checks on available bytes (require,
 * request, exhausted), searches (indexOfByte, rangeEquals), and reads into primitives, strings,
 * arrays, ByteStrings or a Buffer. Most methods declare the same four IOException subclasses, so
 * callers can catch each case separately; inputStream, buffer and readLine declare no checked
 * exception.
 */
package bytestream;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.nio.charset.Charset;

import okhttp3.internal.http2.StreamResetException;
import okio.Buffer;
import okio.ByteString;
import okio.Source;

public interface ByteSource extends Source {
   /**
    * Two shapes of the same long-count check: require returns nothing, so its only signals are a
    * normal return or one of the declared exceptions, while request below reports through its
    * boolean result.
    */
   void require(long byteCount) throws EOFException, InterruptedIOException, ProtocolException,
                                       StreamResetException;

   boolean request(long byteCount) throws EOFException, InterruptedIOException, ProtocolException,
                                          StreamResetException;

   InputStream inputStream();

   Buffer buffer();

   /**
    * The count is a long, but a Java array holds at most Integer.MAX_VALUE elements, so the
    * returned array cannot carry a count beyond that.
    */
   byte[] readByteArrayOfLength(long numberOfBytes) throws EOFException, InterruptedIOException,
                                                           ProtocolException, StreamResetException;

   byte[] readByteArray() throws EOFException, InterruptedIOException, ProtocolException,
                                 StreamResetException;

   void skip(long byteCount) throws EOFException, InterruptedIOException,
                                    ProtocolException, StreamResetException;

   long indexOfByte(byte value) throws EOFException, InterruptedIOException,
                                       ProtocolException, StreamResetException;

   boolean rangeEquals(long offset, ByteString bytes) throws EOFException, InterruptedIOException,
                                                             ProtocolException, StreamResetException;

   long readHexadecimalUnsignedLong() throws EOFException, InterruptedIOException,
                                             ProtocolException, StreamResetException;

   String readString(Charset charset) throws EOFException, InterruptedIOException, ProtocolException,
                                             StreamResetException;

   String readLine();

   boolean exhausted() throws EOFException, InterruptedIOException, ProtocolException,
                              StreamResetException;

   /**
    * The fixed-width reads come in pairs, a plain name and an Le-suffixed twin, and both members
    * of a pair return the same Java type (int, long or short); readByte has no twin.
    */
   int readInt() throws EOFException, InterruptedIOException, ProtocolException, StreamResetException;

   int readIntLe() throws EOFException, InterruptedIOException, ProtocolException, StreamResetException;

   long readLong() throws EOFException, InterruptedIOException, ProtocolException, StreamResetException;

   long readLongLe() throws EOFException, InterruptedIOException, ProtocolException, StreamResetException;

   ByteString readByteString(long byteCount) throws EOFException, InterruptedIOException,
                                                    ProtocolException, StreamResetException;

   short readShort() throws EOFException, InterruptedIOException, ProtocolException, StreamResetException;

   short readShortLe() throws EOFException, InterruptedIOException, ProtocolException, StreamResetException;

   byte readByte() throws EOFException, InterruptedIOException, ProtocolException, StreamResetException;

   /**
    * Takes a target range and returns an int, whereas readFully below takes only the array and
    * returns nothing, and readInto takes a Buffer and a long count.
    */
   int read(byte[] toBuffer, int offset, int byteCount) throws EOFException, InterruptedIOException,
                                                               ProtocolException,
                             StreamResetException;

   void readFully(byte[] toBuffer) throws EOFException, InterruptedIOException, ProtocolException,
                                          StreamResetException;

   /**
    * Bytes go into another Buffer rather than an array, so the long count is not bound by
    * array size.
    */
   void readInto(Buffer writeTo, long byteCount) throws EOFException,
                                                               InterruptedIOException,
                                                               ProtocolException,
                                                               StreamResetException;

}
