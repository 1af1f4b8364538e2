/*
 * Declares a writing contract over okio's Sink in which every write method returns a ByteSink, so
 * calls can be chained. writeAllFrom takes a Source and declares four specific IOException
 * subclasses in place of a general IOException.
 */
package bytestream;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.internal.http2.StreamResetException;
import okio.Buffer;
import okio.ByteString;
import okio.Sink;
import okio.Source;

public interface ByteSink extends Sink {
   ByteSink write(byte[] source, int offset, int byteCount);

   ByteSink write(final byte[] source);

   ByteSink write(final ByteString byteString);

   ByteSink writeByte(int b);

   Buffer buffer();

   ByteSink emit();

   ByteSink emitCompleteSegments();

   long writeAllFrom(final Source source) throws EOFException, InterruptedIOException,
                                                 ProtocolException, StreamResetException;

   ByteSink writeShort(int shortValue);

   ByteSink writeInt(int intValue);

   ByteSink writeLong(long longValue);

   ByteSink writeHexadecimalLong(long longValue);

   ByteSink writeDecimalLong(long longValue);

   /**
    * Redeclared without a throws clause, so callers of flush on a ByteSink need not catch the
    * IOException that Sink.flush declares.
    */
   @Override
   void flush();

   ByteSink writeUtf8(String utf8);
}
