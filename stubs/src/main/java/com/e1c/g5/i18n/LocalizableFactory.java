package com.e1c.g5.i18n;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Stand-in for the i18n factory: implements an interface of message methods with a proxy that
 * formats each method's {@link DefaultString} with the method's arguments.
 * <p>
 * The text is formatted like {@link MessageFormat} ({@code {0}}, {@code {1}}...), except that an
 * apostrophe comes out as written, a number argument is printed plainly, without grouping, and a
 * thread argument by its name.
 * </p>
 */
public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    /**
     * Creates the messages of the given interface.
     *
     * @throws IllegalArgumentException if the type is not an interface
     */
    public static <T> T create(Class<T> type) {
        if (type == null || !type.isInterface()) {
            throw new IllegalArgumentException("A localizable type must be an interface: " + type);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Handler(type)));
    }

    /**
     * Formats a text as {@link DefaultString} describes it.
     */
    private static String format(String text, Object[] args) {
        if (args == null || args.length == 0) {
            return text;
        }
        final Object[] plainArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Number) {
                plainArgs[i] = args[i].toString();
            } else if (args[i] instanceof Thread) {
                plainArgs[i] = ((Thread) args[i]).getName();
            } else {
                plainArgs[i] = args[i];
            }
        }
        // MessageFormat takes an apostrophe for a quote, so each is doubled to stay as written
        return new MessageFormat(text.replace("'", "''"), Locale.ROOT).format(plainArgs);
    }

    private static final class Handler implements InvocationHandler {

        private final Class<?> type;

        Handler(Class<?> type) {
            this.type = type;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "Messages of " + type.getName();
                    default:
                        throw new UnsupportedOperationException(method.toString());
                }
            }
            final DefaultString text = method.getAnnotation(DefaultString.class);
            if (text == null) {
                if (method.isDefault()) {
                    return InvocationHandler.invokeDefault(proxy, method, args);
                }
                throw new UnsupportedOperationException("No @DefaultString on " + method);
            }
            return format(text.value(), args);
        }
    }
}
