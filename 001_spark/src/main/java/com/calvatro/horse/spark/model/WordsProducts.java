/*
 * Keeps a product's words grouped by WordType, one insertion-ordered set per type, and flattens
 * them into Word values for iteration. A null type is treated as TEXT on every read and write
 * path.
 */
package com.calvatro.horse.spark.model;

import com.calvatro.horse.spark.match.Word;
import com.calvatro.horse.spark.match.WordType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class WordsProducts extends UniqueProduct implements Iterable<Word> {
	/**
	 * EnumMap visits types in enum declaration order, so iteration yields all words of one type
	 * before the next.
	 */
	private final Map<WordType, Set<String>> typeWords = new EnumMap<>(WordType.class);
	
	public String getWordsInfo() {
		return typeWords.toString();
	}
	
	/**
	 * True once any type has a set, even an empty one left by addWords with an empty collection.
	 */
	public boolean hasWords() {return !typeWords.isEmpty();}
	
	public Set<String> getWords(WordType type) {
		if (type == null) type = WordType.TEXT;
		Set<String> ret = typeWords.get(type);
		// The returned set is the live internal set, so changes to it change this product.
		if (ret != null) return ret;
		return Collections.emptySet();
	}
	
	public void setWords(Map<WordType, ? extends Collection<String>> words) {
		typeWords.clear();
		for (Map.Entry<WordType, ? extends Collection<String>> entry : words.entrySet()) {
			addWords(entry.getValue(), entry.getKey());
		}
	}
	
	public void addWords(Collection<String> words, WordType type) {
		if (type == null) type = WordType.TEXT;
		Set<String> wordSet = typeWords.get(type);
		if (wordSet == null) {
			wordSet = new LinkedHashSet<>();
			typeWords.put(type, wordSet);
		}
		wordSet.addAll(words);
	}
	
	public void addWord(String word, WordType type) {
		if (type == null) type = WordType.TEXT;
		Set<String> wordSet = typeWords.get(type);
		if (wordSet == null) {
			wordSet = new LinkedHashSet<>();
			typeWords.put(type, wordSet);
		}
		wordSet.add(word);
	}
	
	@Override
	public Iterator<Word> iterator() {
		final Iterator<Map.Entry<WordType, Set<String>>> outer = typeWords.entrySet().iterator();

		return new Iterator<Word>() {
			private WordType type = null;
			private Iterator<String> inner = null;
			
			@Override
			public boolean hasNext() {
				// next() relies on hasNext() having loaded inner; the recursion skips types whose
				// set is empty.
				if (inner != null && inner.hasNext()) return true;
				if (outer.hasNext()) {
					Map.Entry<WordType, Set<String>> n = outer.next();
					inner = n.getValue().iterator();
					type = n.getKey();
					return hasNext();
				}
				return false;
			}

			@Override
			public Word next() {
				return new Word(inner.next(), type);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
