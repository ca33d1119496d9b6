package com.calvatro.horse.spark.match;

/**
 * A word of a product name with the type it was parsed as.
 */
public class Word {

    private final String word;
    private final WordType type;

    public Word(String word, WordType type) {
        this.word = word;
        this.type = type;
    }

    public String getWord() {
        return word;
    }

    public WordType getType() {
        return type;
    }

    @Override
    public String toString() {
        return word + "/" + type;
    }
}
