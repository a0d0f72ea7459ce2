// Stand-in for Bukkit's Skull: only named so that javac can pick among XSeries's overloads.
package org.bukkit.block;

public interface Skull extends BlockState {
}
