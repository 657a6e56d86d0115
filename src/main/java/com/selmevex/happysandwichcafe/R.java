package com.selmevex.happysandwichcafe;

public final class R {
    private R() {}
}
