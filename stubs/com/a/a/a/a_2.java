// Stand-in for a crash-reporting kit handed to a.a.a.a.c.a; it holds nothing.
package com.a.a.a;

public class a_2 {
}
