package com.google.common.primitives;

public abstract class r {}
