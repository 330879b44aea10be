package com.hihonor.androiddemo;

public final class R {
}
