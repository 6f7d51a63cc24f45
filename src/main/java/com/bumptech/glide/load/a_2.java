/*
 * Runs a list of ImageHeaderParser objects in order against one image source (a ByteBuffer, an
 * InputStream or a ParcelFileDescriptorRewinder) and returns the first definite answer. Three
 * private loops do the iteration: d stops at the first int other than -1, h at the first ImageType
 * other than UNKNOWN, and l at the first true. Each public method wraps a single parser call in a
 * callback of the matching private interface. Because every parser reads the same source, each
 * callback runs a cleanup step in a finally block after its parser. Buffers get W0.a_2.d, marked
 * streams get reset, and descriptor sources get a fresh stream per parser followed by
 * rewinder.a().
 */
package com.bumptech.glide.load;

import D0.b_2;

import J0.a0_2;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class a_2 {

    /**
     * Asks each parser in list order and returns the first result other than -1. An empty list, or
     * every parser answering -1, gives -1. An IOException from a callback ends the loop and
     * propagates to the caller.
     */
    private static int d(List parsers, k_2 callback) throws IOException {

        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            int result = callback.a((ImageHeaderParser) parsers.get(i));
            if (result != -1) {
                return result;
            }
        }

        return -1;
    }

    public static int c(List parsers, final ByteBuffer byteBuffer, final b_2 options) throws IOException {

        // A null buffer returns -1 without calling any parser.
        if (byteBuffer == null) {

            return -1;

        }

        return d(parsers, new k_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {

                try {

                    return parser.d(byteBuffer, options);
                } finally {

                    // Runs in finally, so it follows every parser call, whether that call returns
                    // or throws, before the next parser gets the same buffer.
                    W0.a_2.d(byteBuffer);
                }

            }
        });
    }

    public static int b(List parsers, final InputStream is, final b_2 options) throws IOException {

        if (is == null) {

            return -1;
        }

        final InputStream markedStream;

        // A stream that supports mark is used as it is; any other stream is wrapped in a0_2 with
        // the same options before marking.
        if (is.markSupported()) {

            markedStream = is;

        } else {

            markedStream = new a0_2(is, options);
        }


        // The mark is set once, before the loop, with a read limit of 5,242,880 bytes (5 × 1024 ×
        // 1024). By the InputStream contract, reset can return to this point only if a parser
        // reads no more than that.
        markedStream.mark(5242880);


        return d(parsers, new k_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {

                    return parser.f(markedStream, options);
                } finally {

                    // Reset sits in finally, so the next parser starts from the marked position
                    // even if this one threw.
                    markedStream.reset();
                }

            }
        });

    }

    /**
     * Has no null check. Every parser gets a fresh stream built from the object returned by
     * rewinder.a(), so no mark or reset is involved.
     */
    public static int a(List parsers, final ParcelFileDescriptorRewinder rewinder,
                        final b_2 options) throws IOException {

        return d(parsers, new k_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {

                a0_2 bufferedInputStream = null;

                try {

                    bufferedInputStream = new a0_2(new FileInputStream(rewinder
                            .a()
                            .getFileDescriptor()), options);

                    return parser.f(bufferedInputStream, options);
                } finally {
                    // The variable stays null if building the stream threw, so the release call is
                    // guarded.
                    if (bufferedInputStream != null) {

                        bufferedInputStream.release();
                    }
                    // rewinder.a() is called again after every parser, whether the parser returned
                    // or threw.
                    rewinder.a();
                }


            }

        });


    }

    /**
     * Uses the same per-parser stream pattern as a, but loops through h until a parser reports a
     * type other than UNKNOWN.
     */
    public static ImageHeaderParser.ImageType e(List parsers, final ParcelFileDescriptorRewinder rewinder,
                                                final b_2 options) throws IOException {

        return h(parsers, new l_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {

                a0_2 bufferedInputStream = null;
                try {

                    bufferedInputStream = new a0_2(new FileInputStream(rewinder.a().getFileDescriptor()), options);

                    return parser.c(bufferedInputStream);
                } finally {

                    if (bufferedInputStream != null) {
                        bufferedInputStream.release();
                    }

                    rewinder.a();
                }


            }
        });

    }

    /**
     * A null buffer, or an empty parser list, yields UNKNOWN.
     */
    public static ImageHeaderParser.ImageType g(List parsers, final ByteBuffer byteBuffer) throws IOException {

        if (byteBuffer == null) {

            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return h(parsers, new l_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.a(byteBuffer);
                } finally {

                    W0.a_2.d(byteBuffer);

                }

            }
        });

    }

    /**
     * Stream counterpart of g, with the same mark-support wrapping, the same 5,242,880-byte mark
     * and a reset after each parser.
     */
    public static ImageHeaderParser.ImageType f(List parsers, final InputStream is, final b_2 options) throws IOException {

        if (is == null) {

            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final InputStream markedStream;

        if (is.markSupported()) {

            markedStream = is;
        } else {

            markedStream = new a0_2(is, options);
        }

        markedStream.mark(5242880);

        return h(parsers, new l_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {

                    return parser.c(markedStream);
                } finally {

                    markedStream.reset();

                }

            }
        });

    }

    /**
     * Returns the first ImageType other than UNKNOWN in list order, or UNKNOWN if no parser gives
     * one or the list is empty.
     */
    private static ImageHeaderParser.ImageType h(List parsers, l_2 callback)
            throws IOException {

        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType result = callback.a((ImageHeaderParser) parsers.get(i));
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Boolean query over a stream. A null stream gives false; otherwise the stream is marked once
     * and reset after each parser, stopping at the first true.
     */
    public static boolean j(List parsers, final InputStream is, final b_2 options) throws IOException {

        if (is == null) {

            return false;
        }

        final InputStream markedStream;

        if (is.markSupported()) {

            markedStream = is;
        } else {

            markedStream = new a0_2(is, options);

        }

        markedStream.mark(5242880);

        return l(parsers, new j_2() {
            @Override
            public boolean a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(markedStream, options);
                } finally {
                    markedStream.reset();
                }

            }
        });
    }

    /**
     * Short-circuits on the first true. false means every parser answered false or the list was
     * empty.
     */
    private static boolean l(List parsers, j_2 callback) throws IOException {

        int size = parsers.size();

        for (int i = 0; i < size; i++) {

            if (callback.a((ImageHeaderParser) parsers.get(i))) {

                return true;
            }
        }

        return false;

    }

    /**
     * A null buffer gives false. The same cleanup call as in c and g follows each parser call.
     */
    public static boolean k(List parsers, final ByteBuffer byteBuffer, final b_2 options) throws IOException {

        if (byteBuffer == null) {
            return false;
        }

        return l(parsers, new j_2() {
            @Override
            public boolean a(ImageHeaderParser parser) throws IOException {

                try {
                    return parser.e(byteBuffer, options);
                } finally {
                    W0.a_2.d(byteBuffer);
                }
            }
        });

    }

    /**
     * Descriptor form of the boolean query. It opens a new stream per parser and calls
     * rewinder.a() after each one.
     */
    public static boolean i(List parsers, final ParcelFileDescriptorRewinder rewinder,
                            final b_2 options) throws IOException {

        return l(parsers, new j_2() {
            @Override
            public boolean a(ImageHeaderParser parser) throws IOException {

                a0_2 bufferedInputStream = null;
                try {

                    bufferedInputStream = new a0_2(new FileInputStream(rewinder
                            .a()
                            .getFileDescriptor()), options);

                    return parser.b(bufferedInputStream, options);
                } finally {

                    if (bufferedInputStream != null) {
                        bufferedInputStream.release();
                    }

                    rewinder.a();
                }


            }
        });
    }

    /**
     * Callback for boolean queries, looped by l.
     */
    private interface j_2 {
        boolean a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Callback for int queries, looped by d, where -1 means "no answer, try the next parser".
     */
    private interface k_2 {

        int a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Callback for image-type queries, looped by h, where UNKNOWN means "try the next parser".
     */
    private interface l_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }
}
