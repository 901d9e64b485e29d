package com.melsanor.model;

abstract class AsyncLoader extends ImagePageLoader {
}
