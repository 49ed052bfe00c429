package com.torlaren.minhang.yuan.util;

import java.io.Writer;

/**
 * A Writer that collects everything into a StringBuilder; nothing here throws IOException.
 */
public class StringBuilderWriter extends Writer {

    private final StringBuilder builder = new StringBuilder();

    @Override
    public void write(char[] buf, int off, int len) {
        builder.append(buf, off, len);
    }

    @Override
    public void write(String str) {
        builder.append(str);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
