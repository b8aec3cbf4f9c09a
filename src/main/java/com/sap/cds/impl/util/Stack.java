package com.sap.cds.impl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Unsynchronized last-in first-out stack. pop(n) returns the n top elements in push order, and
 * stream() runs from the top down.
 */
public class Stack<T> {

	private final List<T> elements = new ArrayList<>();

	public void push(T element) {
		elements.add(element);
	}

	public T pop() {
		return elements.remove(elements.size() - 1);
	}

	public List<T> pop(int n) {
		List<T> top = elements.subList(elements.size() - n, elements.size());
		List<T> popped = new ArrayList<>(top);
		top.clear();
		return popped;
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public Stream<T> stream() {
		int size = elements.size();
		return IntStream.range(0, size).mapToObj(i -> elements.get(size - 1 - i));
	}

	@Override
	public String toString() {
		return elements.toString();
	}
}
