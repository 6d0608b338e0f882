/*
 * Wraps the com.android.vcard parser classes through reflection. A static lookup runs once and
 * resolves the base parser class, the no-argument constructors of the V21 and V30 parsers, and the
 * parse(InputStream, VCardInterpreter) method. The constructor then creates the parser for the
 * version it is given, and parse invokes the resolved method on that instance with the
 * interpreter's internal object. Every reflection failure is printed and swallowed, so later calls
 * work with whatever state the lookup left behind.
 */
package com.motorola.messaging.frameworkadapter.vcard;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VCardParser {

    /**
     * This is set first and guards the lookup. If a later step throws, it stays non-null and the
     * remaining fields are never looked up again.
     */
    private static Class<?> mVCardParserClass;
    private static Constructor<?> mVCardParser_V21Constructor;
    private static Constructor<?> mVCardParser_V30Constructor;
    private static Method mParseMethod;
    /**
     * Holds the V21 or V30 parser instance and stays null for any other version number.
     */
    private Object mWrapped;
    public static final int VERSION_21 = 21;
    public static final int VERSION_30 = 30;


    /**
     * Synchronized so that concurrent constructors fill the shared static fields only once.
     */
    private static synchronized void initReflected() {
        if (mVCardParserClass == null ) {
            try {
                mVCardParserClass = Class.forName("com.android.vcard.VCardParser");

                String vCardParserClassStr = "com.android.vcard.VCardParser_V30";
                Class<?> vCardParserClass = Class.forName(vCardParserClassStr);
                mVCardParser_V30Constructor = vCardParserClass.getConstructor();

                vCardParserClassStr = "com.android.vcard.VCardParser_V21";
                vCardParserClass = Class.forName(vCardParserClassStr);
                mVCardParser_V21Constructor = vCardParserClass.getConstructor();

                String vCardInterpreterStr = "com.android.vcard.VCardInterpreter";
                Class<?> vCardInterpreter = Class.forName(vCardInterpreterStr);

                // The signature must match parse(InputStream, VCardInterpreter) exactly, so the
                // object passed later must be an instance of that interpreter class.
                mParseMethod = mVCardParserClass.getMethod("parse", InputStream.class, vCardInterpreter);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    public VCardParser (int version) {
        initReflected();
        // Only 21 and 30 are handled. For example, version 40 leaves mWrapped null.
        switch (version) {
            case VERSION_21:
                try {
                    mWrapped = mVCardParser_V21Constructor.newInstance();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;

            case VERSION_30:
                try {
                    mWrapped = mVCardParser_V30Constructor.newInstance();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void parse(InputStream is, VCardEntryConstructor interpreter){
        try {
            // The reflected parse receives the result of interpreter.getInternal(). Exceptions
            // thrown during parsing arrive wrapped in InvocationTargetException and are only
            // printed.
            mParseMethod.invoke(mWrapped, is, interpreter.getInternal());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
