package com.miremex.util;

import java.util.function.Consumer;

import lombok.SneakyThrows;

/**
 * Lets code that throws checked exceptions run where a plain lambda is expected; the exception
 * passes through unchanged.
 */
public class ExceptionUtil {

	public interface ThrowingConsumer<T> {
		void accept(T t) throws Exception;
	}

	public interface ThrowingSupplier<T> {
		T get() throws Exception;
	}

	public static <T> Consumer<T> rethrowConsumer(ThrowingConsumer<T> consumer) {
		return t -> uncheck(() -> {
			consumer.accept(t);
			return null;
		});
	}

	@SneakyThrows
	public static <T> T uncheck(ThrowingSupplier<T> supplier) {
		return supplier.get();
	}
}
