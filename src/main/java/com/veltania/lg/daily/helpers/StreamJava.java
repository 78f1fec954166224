package com.veltania.lg.daily.helpers;

import javax.annotation.Nonnull;

/**
 * Ленивый поток
 * 
 */
public class StreamJava
{

	/**
	 * Shared sentinel with no head, tail or extractor, so isEmpty() is true and getHead() throws.
	 */
	@Nonnull
	public static Stream EMPTY_STREAM = new Stream();

	// !!!!!!!!!!!!!!!!!!!
	// Классы ошибок!
	// !!!!!!!!!!!!!!!!!!!

	public static class StreamException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public StreamException(String message)
		{
			super(message);
		}

	}

	public static interface IFunToBooleanOf1<T>
	{
		boolean process(@Nonnull T t1);
	}

	public static interface IStreamExtractor<T>
	{
		@Nonnull
		IStream<T> getStream();
	}

	public static interface IStream<T>
	{

		boolean isEmpty();

		@Nonnull
		T getHead();

		@Nonnull
		IStream<T> getTail();

		@Nonnull
		IStream<T> filter(@Nonnull IFunToBooleanOf1<T> fun);

		int size();

	}

	public static class Stream<T> implements IStream<T>
	{

		private final T hd;
		private IStream<T> tl;
		private IStreamExtractor<T> se;

		private Stream()
		{
			this.hd = null;
			this.tl = null;
			this.se = null;
		}

		public Stream(@Nonnull T hd)
		{
			this.hd = hd;
			this.tl = EMPTY_STREAM;
			this.se = null;
		}

		// хвостатый поток, поток динамически расширяется через
		// добавление хвоста или вызывающий служебную функцию для заполнения
		public Stream(@Nonnull T hd, @Nonnull Stream<T> tl)
		{
			this.hd = hd;
			this.tl = tl;
			this.se = null;
		}

		// хвост будет получен из se при первом обращении
		public Stream(@Nonnull T hd, @Nonnull IStreamExtractor<T> se)
		{
			this.hd = hd;
			this.tl = null;
			this.se = se;
		}

		@Override
		public boolean isEmpty()
		{
			// A stream is empty only when it has neither a ready tail nor an extractor; a node
			// built with just a head has the empty stream as its tail.
			return (this.tl == null) && (se == null);
		}

		@Override
		@Nonnull
		public T getHead()
		{
			T h = this.hd;
			if (h == null)
			{
				// Only the private no-arg constructor leaves hd null, so this fires for
				// EMPTY_STREAM.
				throw new StreamException("Stream is empty");
			}
			return h;
		}

		@Override
		@Nonnull
		public IStream<T> getTail()
		{
			IStream<T> t;
			if (this.tl != null)
			{
				t = this.tl;
			} else if (this.se != null)
			{
				// lazy
				t = this.se.getStream(); // функция для генерации нового
				// элемента
				this.se = null;
				this.tl = t;
			} else
			{
				throw new StreamException("Can't get tail of Empty Stream");
			}
			return t;
		}

		@Override
		@Nonnull
		public IStream<T> filter(@Nonnull IFunToBooleanOf1<T> fun)
		{
			// Evaluation starts here: the FilteredStream constructor walks the source until the
			// first match.
			return new FilteredStream(fun, this);
		}

		@Override
		public int size()
		{
			int counter = 0;

			IStream<T> stream = this;
			// Walks the whole stream, forcing every lazy tail; an endless extractor chain never
			// returns.
			while (!stream.isEmpty())
			{
				counter++;
				stream = stream.getTail();
			}
			return counter;
		}
	}

	// Класс-обёртка для фильтрации
	private static class FilteredStream<T> implements IStream<T>
	{

		@Nonnull
		private IFunToBooleanOf1<T> filter;
		private IStream<T> wrappedS;

		public FilteredStream(@Nonnull IFunToBooleanOf1<T> filter, @Nonnull IStream<T> wrappedS)
		{
			this.filter = filter;

			// ищем первый действительный элемент по
			// фильтру
			IStream<T> s = wrappedS;
			// Skips leading non-matching elements eagerly; if nothing matches, the whole source is
			// consumed.
			while (!s.isEmpty() && !filter.process(s.getHead()))
			{
				s = s.getTail();
			}
			if (s.isEmpty())
			{
				// A null wrapped stream marks the filtered stream as empty.
				s = null; // пустой поток
			}
			this.wrappedS = s;
		}

		@Override
		public boolean isEmpty()
		{
			return this.wrappedS == null;
		}

		@Override
		@Nonnull
		public T getHead()
		{
			// Calling this on an empty filtered stream dereferences null rather than throwing
			// StreamException.
			T h = this.wrappedS.getHead();
			return h;
		}

		@Override
		@Nonnull
		public IStream<T> getTail()
		{
			IStream<T> t = this.wrappedS.getTail();
			// Each tail re-filters, so the search for the next match happens when the tail is
			// requested.
			return new FilteredStream(filter, t);
		}

		@Override
		@Nonnull
		public IStream<T> filter(@Nonnull IFunToBooleanOf1<T> fun)
		{
			return new FilteredStream<T>(fun, this);
		}

		@Override
		public int size()
		{
			int counter = 0;

			IStream<T> stream = this;
			while (!stream.isEmpty())
			{
				counter++;
				stream = stream.getTail();
			}
			return counter;
		}
	}
}
