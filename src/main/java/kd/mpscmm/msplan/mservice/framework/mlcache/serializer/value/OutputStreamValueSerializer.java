/*
 * Stores values as Hessian2 data compressed with GZIP, and reverses both steps to read them. Null
 * values map to the shared empty array, and empty or null input maps back to null. Any failure in
 * either direction is rethrown unchecked.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.value;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * <h1>双层缓存值序列化器</h1>
 * <p>使用Hessian2序列化，且使用GZIP压缩</p>
 *
 * @param <V> 值类型
 **/
public class OutputStreamValueSerializer<V> implements ValueSerializer<V> {

    /**
     * 序列化
     *
     * @param obj 值
     * @return 字节数组
     */
    @Override
    public byte[] serialize(final V obj) {
        if (obj == null) {
            return empty_bs;
        }
        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024)) {
            try (final GZIPOutputStream os = new GZIPOutputStream(bos)) {
                final Hessian2Output output = new Hessian2Output(os);
                output.writeObject(obj);
                // Hessian2Output buffers internally, so it is flushed and closed before the GZIP
                // stream is finished.
                output.getBytesOutputStream().flush();
                output.close();
                // finish writes the remaining compressed data and the GZIP trailer. It is needed
                // because toByteArray runs before try-with-resources closes the stream.
                os.finish();
                return bos.toByteArray();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 反序列化
     * @param data 字节数组
     * @return 值
     */
    @Override
    @SuppressWarnings("unchecked")
    public V deserialize(final byte[] data) {
        try {
            if (data == null || data.length == 0) {
                return null;
            }
            // Data that is not GZIP fails when the stream header is read, and the failure is
            // wrapped below.
            try (final InputStream is = new ByteArrayInputStream(data)) {
                try (final GZIPInputStream gis = new GZIPInputStream(is)) {
                    final Hessian2Input input = new Hessian2Input(gis);
                    final Object result = input.readObject();
                    input.close();
                    // The cast is unchecked, so a stored object of another type surfaces only
                    // where the caller uses it.
                    return (V) result;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
