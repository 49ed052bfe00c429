/*
 * Names the states a player can be in, from EMPTY through ERROR.
 */
package com.torlaren.minhang.yuan.util;

public enum EPlayerState {
  EMPTY, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, COMPLETED, PREPARING, ERROR
}
