// Stand-in for brigadier's CommandExceptionType: marks a kind of syntax error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
