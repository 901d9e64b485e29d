package com.melsanor.vueframe.markup.userview;

public class UserViewRecord {
}
