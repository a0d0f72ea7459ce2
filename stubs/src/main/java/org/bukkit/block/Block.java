// Stand-in for Bukkit's Block: only named so that javac can pick among XSeries's overloads.
package org.bukkit.block;

public interface Block {
}
