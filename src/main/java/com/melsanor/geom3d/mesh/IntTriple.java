/*
 * Mutable holder for three public int fields, which default to zero and can be set by the
 * constructor.
 */
package com.melsanor.geom3d.mesh;

class IntTriple {
   public int first = 0;
   public int second = 0;
   public int third = 0;

   public IntTriple() {
      this(0, 0, 0);
   }

   public IntTriple(int first, int second, int third) {
      this.first = first;
      this.second = second;
      this.third = third;
   }
}
