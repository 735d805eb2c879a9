package com.alnorix.exception;

/**
 * 该异常用于表示用户希望不再执行该行为
 *
 */
public class CanceledException extends Exception {

}
