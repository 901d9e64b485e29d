/*
 * Stores a refinement sequence for a TriangleMesh and steps the mesh through it. insertVertex adds
 * a step as a neighbor slot and, unless the neighbor is -1, a history record of triangles to
 * restore and faces whose corner switches between the step's vertex and that neighbor. refine
 * replays the record at historyPos, adding triangles and rewriting corners, then raises the vertex
 * count; coarsen reverses this. lastChange counts inserted steps and pendingChanges the ones
 * currently undone; refine stops at zero and coarsen at lastChange. ResolutionHistory packs
 * records into flat int arrays, and VertexChange carries one record.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Messages;

import java.io.Serializable;

class MeshVertex implements Serializable {
   /**
    * Marks a slot whose step has no history record; the methods below compare against the literal
    * -1.
    */
   static final int NO_NEIGHBOR = -1;
   /**
    * Transient, so a deserialized instance has a null mesh until one is set again.
    */
   private transient TriangleMesh mesh = null;
   /**
    * Number of usable neighbor slots; getNeighbor and setNeighbor check indices against this, not
    * against the array length.
    */
   private int neighborCount = 0;
   private int valence = 0;
   /**
    * First slot holding refinement steps: insertVertex writes at depth plus lastChange, and sameAs
    * and trimNeighbors scan from here.
    */
   private int depth = 0;
   private int marker = 0;
   private int[] neighbors = null;
   private MeshVertex.ResolutionHistory history = new MeshVertex.ResolutionHistory();
   /**
    * These three counters start at -1 and become 0 only through resetState or reinitialize.
    */
   private int lastChange = -1;
   private int pendingChanges = -1;
   /**
    * Index of the next record refine reads; coarsen pre-decrements it, so records are replayed and
    * undone in stack order.
    */
   private int historyPos = -1;
   private int flags = 0;
   private int rank = 0;
   private int level = 0;
   /**
    * Scratch triangle, overwritten for each polygon refine adds.
    */
   private final int[] triple = new int[]{0, 0, 0};

   MeshVertex(TriangleMesh mesh) {
      this.setMesh(mesh);
   }

   final int[] getNeighbors() {
      return this.neighbors;
   }

   void release() {
      this.resetState();
      this.setMesh(null);
      this.neighbors = null;
   }

   final TriangleMesh getMesh() {
      return this.mesh;
   }

   private void setMesh(TriangleMesh mesh) {
      this.mesh = mesh;
   }

   /**
    * A null mesh leaves everything unchanged and returns false; otherwise the current mesh is
    * unlinked first, then the new mesh's answer to linking this instance is returned.
    */
   boolean attachMesh(TriangleMesh newMesh) {
      if (newMesh == null) {
         return false;
      } else {
         this.getMesh().setMultiResolution((MeshVertex)null);
         this.setMesh(newMesh);
         return newMesh.setMultiResolution(this);
      }
   }

   /**
    * Shrinks the array to neighborCount, then reconciles the counters: pendingChanges becomes
    * neighborCount minus the mesh level, and lastChange drops by the slots removed, e.g.
    * previousCount 10 and count 8 lower it by 2. History records beyond the non -1 slots from
    * depth are popped, so records and used slots stay one to one.
    */
   void trimNeighbors(int previousCount) {
      int count = this.getNeighborCount();
      if (count > 0 && this.neighbors != null && count < this.neighbors.length) {
         Messages.debugMsg("Releasing neighbors memory");
         int[] trimmed = new int[count];
         System.arraycopy(this.neighbors, 0, trimmed, 0, count);
         this.neighbors = trimmed;
         this.pendingChanges = count - this.getVertexCount();
         this.lastChange -= previousCount - count;
         int used = 0;

         for(int index = this.getDepth(); index < count; ++index) {
            if (this.getNeighbor(index) != -1) {
               ++used;
            }
         }

         int excess = this.getHistory().getSize() - used;
         if (excess > 0) {
            this.getHistory().popCount(excess);
         }

         this.getHistory().trim();
      } else if (count == 0) {
         Messages.debugMsg("Releasing min neighbors memory");
         this.neighbors = new int[0];
      }

   }

   /**
    * Grows only and keeps existing entries; a capacity below zero or above the mesh capacity is
    * logged and thrown.
    */
   void reserveNeighbors(int capacity) {
      if (capacity >= 0 && capacity <= this.getMesh().getCapacity()) {
         if (this.neighbors == null || this.neighbors.length < capacity) {
            int[] grown = new int[capacity];
            if (this.neighbors != null && this.neighbors.length > 0) {
               System.arraycopy(this.neighbors, 0, grown, 0, this.neighbors.length);
            }

            Messages.debugMsg("Changed Neighbor capacity");
            this.neighbors = grown;
         }

      } else {
         Messages.error("Cannot reserve more than MaxNumVertices");
         throw new ArrayIndexOutOfBoundsException(capacity);
      }
   }

   /**
    * The copy's neighborCount is taken from this mesh's getLevel and its valence from getCountA,
    * not from the fields of the same names. Slots up to that count go into an array sized for the
    * target mesh; a length mismatch is logged and null is returned. The history is deep-copied.
    */
   MeshVertex copyFor(TriangleMesh target) throws OutOfMemoryError {
      MeshVertex copy = new MeshVertex(target);
      copy.setNeighborCount(this.getVertexCount());
      copy.setValence(this.getMeshCapacity());
      copy.setDepth(this.getDepth());
      copy.setMarker(this.getMarker());
      if (this.getNeighborCount() > 0 && this.neighbors != null) {
         copy.neighbors = new int[target.getAllocatedVertexCount()];
         int index = 0;

         try {
            while(index < this.getVertexCount()) {
               copy.setNeighbor(index, this.getNeighbor(index));
               ++index;
            }
         } catch (ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't set neighbor array: inconsistence in array length", e);
            return null;
         }
      }

      if (this.getHistory() != null) {
         copy.history = this.history.copyHistory();
         copy.historyPos = this.historyPos;
      }

      copy.lastChange = this.lastChange;
      copy.pendingChanges = this.pendingChanges;
      return copy;
   }

   /**
    * Depth and marker must always match; compareCounts also checks the counters and history size,
    * and compareState checks historyPos and pendingChanges. Slots from depth up to the other's
    * neighborCount are compared, and any out-of-range index means unequal; then each history
    * record is compared by content.
    */
   boolean sameAs(MeshVertex other, boolean compareState, boolean compareCounts) {
      if (other == null) {
         return false;
      } else if (this.getDepth() == other.getDepth() && this.getMarker() == other.getMarker()) {
         if (compareCounts && (this.getNeighborCount() != other.getNeighborCount() || this.getValence() != other.getValence() || this.getLastChange() != other.getLastChange() || this.getHistory().getSize() != other.getHistory().getSize())) {
            return false;
         } else {
            try {
               for(int index = this.getDepth(); index < other.getNeighborCount(); ++index) {
                  if (this.getNeighbor(index) != other.getNeighbor(index)) {
                     return false;
                  }
               }
            } catch (ArrayIndexOutOfBoundsException e) {
               return false;
            }

            if (this.getHistory().getSize() > 0) {
               MeshVertex.VertexChange mine = new MeshVertex.VertexChange();
               MeshVertex.VertexChange theirs = new MeshVertex.VertexChange();

               for(int pos = 0; pos < this.getHistory().getSize(); ++pos) {
                  if (!this.getHistory().readRecord(pos, mine).equals(other.getHistory().readRecord(pos, theirs))) {
                     return false;
                  }
               }
            }

            if (compareState) {
               if (this.historyPos != other.historyPos || this.getPendingChanges() != other.getPendingChanges()) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Zeroes the mesh's vertex and polygon counts and allocates a fresh neighbor array under the
    * mesh lock, then resets the counters and history.
    */
   void reinitialize() {
      synchronized(this.getMesh()) {
         this.getMesh().setVertexCount(0);
         this.getMesh().setPolygonCountRaw(0);
         this.neighbors = new int[this.getMesh().getAllocatedVertexCount()];
      }

      this.resetState();
   }

   /**
    * Clearing the history nulls its arrays, so insertVertex has to reserve before appending.
    */
   private void resetState() {
      this.setNeighborCount(0);
      this.setValence(0);
      this.setDepth(0);
      this.setMarker(0);
      this.getHistory().clear();
      this.historyPos = 0;
      this.lastChange = this.pendingChanges = 0;
   }

   /**
    * Two instances are equal when they refer to equal meshes; counters and history are ignored.
    */
   @Override
   public boolean equals(Object other) {
      return other instanceof MeshVertex ? this.getMesh().equals(((MeshVertex)other).getMesh()) : false;
   }

   final int getNeighborCount() {
      return this.neighborCount;
   }

   void setNeighborCount(int neighborCount) {
      this.neighborCount = neighborCount;
   }

   final int getValence() {
      return this.valence;
   }

   void setValence(int valence) {
      this.valence = valence;
   }

   final int getDepth() {
      return this.depth;
   }

   void setDepth(int depth) {
      this.depth = depth;
   }

   final int getMarker() {
      return this.marker;
   }

   void setMarker(int marker) {
      this.marker = marker;
   }

   int getNeighbor(int index) {
      if (index < this.getNeighborCount()) {
         return this.neighbors[index];
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   /**
    * Grows the array to the mesh's allocated vertex count before writing; an index past
    * neighborCount, or a failed write, is thrown to the caller.
    */
   private void setNeighbor(int index, int vertex) {
      if (index < this.getNeighborCount()) {
         this.reserveNeighbors(this.getMesh().getAllocatedVertexCount());

         try {
            this.neighbors[index] = vertex;
         } catch (ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't set neighbor array: inconsistence in array length", e);
            throw e;
         }
      } else {
         throw new ArrayIndexOutOfBoundsException(index);
      }
   }

   /**
    * Reads the mesh's getLevel, while setMeshCount writes setVertexCount; refine and coarsen use
    * this pair as the current vertex count.
    */
   private int getVertexCount() {
      return this.getMesh().getLevel();
   }

   private void setMeshCount(int count) {
      this.getMesh().setVertexCount(count);
   }

   private int getMeshCapacity() {
      return this.getMesh().getCountA();
   }

   private void setMeshLimit(int count) {
      this.getMesh().setPolygonCountRaw(count);
   }

   final MeshVertex.ResolutionHistory getHistory() {
      return this.history;
   }

   final void setFlags(int flags) {
      this.flags = flags;
   }

   final int getFlags() {
      return this.flags;
   }

   final void setRank(int rank) {
      this.rank = rank;
   }

   final int getRank() {
      return this.rank;
   }

   final void setLevel(int level) {
      this.level = level;
   }

   final int getLevel() {
      return this.level;
   }

   final int getPendingChanges() {
      return this.pendingChanges;
   }

   final void setPendingChanges(int pendingChanges) {
      this.pendingChanges = pendingChanges;
   }

   final int getLastChange() {
      return this.lastChange;
   }

   final void setLastChange(int lastChange) {
      this.lastChange = lastChange;
   }

   /**
    * Steps one level at a time until pendingChanges equals target, e.g. pendingChanges 5 and
    * target 2 means three refine calls; a failed step stops the loop and returns false, leaving
    * the mesh at the level reached.
    */
   boolean seekLevel(int target) {
      if (target < this.getPendingChanges()) {
         while(target < this.getPendingChanges()) {
            if (!this.refine()) {
               return false;
            }
         }
      } else {
         while(target > this.getPendingChanges()) {
            if (!this.coarsen()) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Fails when the slot at depth plus lastChange lies past neighborCount, e.g. depth 4,
    * lastChange 3 and neighborCount 7. A new step counts as pending, so it is not applied to the
    * mesh until refine runs.
    */
   boolean insertVertex(int vertex, int indexCount, int[] indices, int valueCount, int[] values) {
      int slot = this.getDepth() + this.getLastChange();
      if (slot < this.getNeighborCount()) {
         this.setNeighbor(slot, vertex);
         if (vertex != -1) {
            // Room for one record per slot from depth onward; this also allocates positions, which
            // append needs.
            this.getHistory().reserve(this.getMesh().getAllocatedVertexCount() - this.getDepth());
            MeshVertex.VertexChange change = new MeshVertex.VertexChange();
            change.setIndices(indexCount, indices);
            change.setValues(valueCount, values);
            this.getHistory().append(change);
         }

         ++this.lastChange;
         ++this.pendingChanges;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Undoes the last inserted step; if that step is currently applied (pendingChanges 0), one
    * coarsen is tried first. Its history record is popped only when its slot held a real neighbor.
    */
   boolean removeVertex() {
      if (this.getPendingChanges() == 0 && !this.coarsen()) {
         return false;
      } else {
         if (this.getNeighbor(this.getDepth() + this.getLastChange() - 1) != -1) {
            this.getHistory().pop();
         }

         --this.lastChange;
         --this.pendingChanges;
         return true;
      }
   }

   /**
    * Applies the step at the slot equal to the current vertex count. For a real neighbor, record
    * historyPos gives the triangles to add and the faces whose neighbor corner becomes the new
    * vertex; a -1 slot only raises the count.
    */
   boolean refine() {
      if (this.getPendingChanges() == 0) {
         return false;
      } else {
         int vertexCount = this.getVertexCount();
         if (this.getNeighbor(vertexCount) != -1) {
            try {
               int neighbor = this.getNeighbor(vertexCount);
               int record = this.historyPos++;
               int faceCount = this.getHistory().getRecordSize(record);

               for(int face = 0; face < faceCount; ++face) {
                  // A polygon is appended only when the count from getCountA equals the face
                  // count; otherwise only the count is raised.
                  if (this.getMeshCapacity() == this.getMesh().getFaceCount()) {
                     // the sign of the entry decides the winding of the restored triangle
                     int entry = this.getHistory().getRecordEntry(record, face);
                     boolean positive = entry > 0;
                     if (!positive) {
                        entry = -entry;
                     }

                     this.triple[0] = vertexCount;
                     // Entries are stored as vertex plus one with a sign: entry 8 gives triangle
                     // (v, 7, neighbor), and entry -8 gives (v, neighbor, 7).
                     this.triple[positive ? 1 : 2] = entry - 1;
                     this.triple[positive ? 2 : 1] = neighbor;
                     this.getMesh().addPolygon(this.triple);
                  }

                  this.setMeshLimit(this.getMeshCapacity() + 1);
               }

               int changeCount = this.getHistory().getRecordTailCount(record);

               for(int change = 0; change < changeCount; ++change) {
                  this.replaceNeighbor(this.getHistory().getRecordChangeEntry(record, change), neighbor, vertexCount);
               }
            } catch (ArrayIndexOutOfBoundsException e) {
               Messages.error("mesh upres failed catched =" + e);
               return false;
            }
         }

         // The counters change only after a successful replay; on an index error the method
         // returns false with them untouched.
         --this.pendingChanges;
         ++vertexCount;
         this.setMeshCount(vertexCount);
         this.getMesh().resetState();
         return true;
      }
   }

   /**
    * Undoes the most recent applied step; it fails once every inserted step is already pending.
    */
   boolean coarsen() {
      if (this.getPendingChanges() == this.getLastChange()) {
         return false;
      } else {
         int vertexCount = this.getVertexCount();
         // The count drops first, so the slot read is the one refine last applied.
         --vertexCount;
         this.setMeshCount(vertexCount);
         if (this.getNeighbor(vertexCount) != -1) {
            int neighbor = this.getNeighbor(vertexCount);
            int record = --this.historyPos;

            try {
               MeshVertex.ResolutionHistory resolutionHistory = this.getHistory();
               int changeCount = resolutionHistory.getRecordTailCount(record);

               // Corners are swapped back from the step's vertex to its neighbor, then the
               // triangle count drops by the record's triangle total.
               for(int change = 0; change < changeCount; ++change) {
                  this.replaceNeighbor(resolutionHistory.getRecordChangeEntry(record, change), vertexCount, neighbor);
               }

               this.setMeshLimit(this.getMeshCapacity() - resolutionHistory.getRecordSize(record));
            } catch (ArrayIndexOutOfBoundsException e) {
               Messages.error("mesh downRes failed catched =" + e);
               return false;
            }
         }

         ++this.pendingChanges;
         this.getMesh().resetState();
         return true;
      }
   }

   /**
    * Looks in the first polygon index array, three ints per face, and rewrites only the first
    * corner equal to oldVertex, e.g. face 2 checks entries 6, 7 and 8. Returns false when no
    * corner matches.
    */
   private boolean replaceNeighbor(int face, int oldVertex, int newVertex) {
      int corner;
      int[] indices = this.getMesh().getPolygonIndices()[0];
      if (indices[3 * face] == oldVertex) {
         corner = 0;
      } else if (indices[3 * face + 1] == oldVertex) {
         corner = 1;
      } else {
         if (indices[3 * face + 2] != oldVertex) {
            return false;
         }

         corner = 2;
      }

      indices[3 * face + corner] = newVertex;
      return true;
   }

   /**
    * Waits until the mesh's monitor is free, then returns this instance rather than the mesh.
    */
   Object getLock() {
      synchronized(this.getMesh()) {
      }

      return this;
   }

   /**
    * Takes the source's counters and the same array and history references, so both instances then
    * share them; null or another type changes nothing.
    */
   void copyStateFrom(Object state) {
      synchronized(this.getMesh()) {
         if (state != null && state instanceof MeshVertex) {
            MeshVertex source = (MeshVertex)state;
            this.historyPos = source.historyPos;
            this.lastChange = source.lastChange;
            this.pendingChanges = source.pendingChanges;
            this.history = source.history;
            this.neighborCount = source.neighborCount;
            this.valence = source.valence;
            this.depth = source.depth;
            this.marker = source.marker;
            this.neighbors = source.neighbors;
         }

      }
   }

   // Records are stored back to back in data; positions[i] is where record i starts.
   // Each record holds its value count, then the values, then the indices.
   class ResolutionHistory {
      /**
       * Record count; positions holds size plus one valid offsets, the last being the end of used
       * data. E.g. a record with 2 values and 3 indices at offset 0 fills data[0] to data[5] and
       * sets positions[1] to 6.
       */
      int size = 0;
      private int[] positions = null;
      private int[] data = null;

      final void reserve(int capacity) {
         this.reserveHistory(capacity, true);
      }

      /**
       * Sizes positions to capacity plus one so that many records fit, keeping existing offsets;
       * with withData it also reserves seven data ints per record.
       */
      final void reserveHistory(int capacity, boolean withData) {
         if (capacity > 0 && (this.positions == null || capacity > this.positions.length)) {
            Messages.debugMsg("Reallocating history size = " + capacity + " history.size() = " + this.getSize());
            int[] grown = new int[capacity + 1];
            if (this.positions != null && this.getSize() > 0) {
               System.arraycopy(this.positions, 0, grown, 0, this.getSize() + 1);
            }

            this.positions = grown;
            if (withData) {
               this.reserveData(capacity * 7);
            }
         }

      }

      final int getSize() {
         return this.size;
      }

      final void clear() {
         this.size = 0;
         this.positions = null;
         this.data = null;
      }

      /**
       * Requires positions to hold size plus two entries. When the record end reaches the data
       * length, data grows to 1.2 times end plus one, e.g. end 10 gives 13 ints.
       */
      final void append(MeshVertex.VertexChange change) {
         if (change != null) {
            try {
               if (this.getSize() == 0) {
                  this.positions[0] = 0;
               }

               int start = this.positions[this.getSize()];
               int end = start + 1 + change.getValueCount() + change.getIndexCount();
               this.positions[this.getSize() + 1] = end;
               if (this.data == null || end >= this.data.length) {
                  this.reserveData((int)(1.2D * (double)(end + 1)));
               }

               this.data[start] = change.getValueCount();
               int offset = 1;
               if (change.getValueCount() > 0) {
                  System.arraycopy(change.getValues(), 0, this.data, start + offset, change.getValueCount());
                  offset += change.getValueCount();
               }

               if (change.getIndexCount() > 0) {
                  System.arraycopy(change.getIndices(), 0, this.data, start + offset, change.getIndexCount());
               }

               ++this.size;
            } catch (ArrayIndexOutOfBoundsException e) {
               Messages.error("JetResHistory::addElement failed " + e);
               throw e;
            }
         }
      }

      final void pop() {
         this.popCount(1);
      }

      /**
       * Only lowers size; the popped data stays in the arrays and is overwritten by the next
       * append.
       */
      final void popCount(int count) {
         if (count > this.size || count < 0) {
            Messages.error("Cannot pop that much nPop=" + count + " size =" + this.size);
            throw new ArrayIndexOutOfBoundsException(count);
         } else {
            this.size -= count;
         }
      }

      /**
       * Fills the given record, or a new one, with fresh copies of the values and indices; an
       * empty record gets zero counts and null arrays. A bad position is logged and null is
       * returned.
       */
      final MeshVertex.VertexChange readRecord(int pos, MeshVertex.VertexChange record) {
         if (pos >= 0 && pos <= this.getSize()) {
            if (pos + 1 >= this.positions.length) {
               Messages.error("Position buffer is invalid! abort");
               return null;
            } else {
               if (record == null) {
                  record = MeshVertex.this.new VertexChange();
               }

               int start = this.positions[pos];
               int length = this.positions[pos + 1] - start;
               if (length > 0) {
                  int valueCount = this.data[start];
                  int[] values = valueCount == 0 ? null : new int[valueCount];
                  int[] indices = length - 1 - valueCount == 0 ? null : new int[length - 1 - valueCount];
                  if (values != null) {
                     System.arraycopy(this.data, start + 1, values, 0, values.length);
                  }

                  record.setValues(valueCount, values);
                  if (indices != null) {
                     System.arraycopy(this.data, start + 1 + valueCount, indices, 0, indices.length);
                     record.setIndices(indices.length, indices);
                  } else {
                     record.setIndices(0, (int[])null);
                  }
               } else {
                  record.setValues(0, (int[])null);
                  record.setIndices(0, (int[])null);
               }

               return record;
            }
         } else {
            Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
            return null;
         }
      }

      /**
       * Returns the record's value count, which refine and coarsen use as its number of triangles.
       */
      final int getRecordSize(int pos) throws ArrayIndexOutOfBoundsException {
         if (pos >= 0 && pos <= this.getSize()) {
            if (pos + 1 >= this.positions.length) {
               Messages.error("Position buffer is invalid! abort");
               throw new ArrayIndexOutOfBoundsException("Position buffer is invalid! abort");
            } else {
               return this.data[this.positions[pos]];
            }
         } else {
            Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
            throw new ArrayIndexOutOfBoundsException("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
         }
      }

      /**
       * Returns one value, indexed from 0 to the value count minus one.
       */
      final int getRecordEntry(int pos, int index) throws ArrayIndexOutOfBoundsException {
         if (pos >= 0 && pos <= this.getSize()) {
            if (pos + 1 >= this.positions.length) {
               Messages.error("Position buffer is invalid! abort");
               throw new ArrayIndexOutOfBoundsException("Position buffer is invalid! abort");
            } else {
               int start = this.positions[pos];
               int valueCount = this.data[start];
               if (index >= 0 && index <= valueCount - 1) {
                  return this.data[start + 1 + index];
               } else {
                  Messages.error("Kill index is invalid! abort");
                  throw new ArrayIndexOutOfBoundsException("Kill index is invalid! abort");
               }
            }
         } else {
            Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
            throw new ArrayIndexOutOfBoundsException("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
         }
      }

      /**
       * Number of index entries: the record length minus the count slot and the values.
       */
      final int getRecordTailCount(int pos) throws ArrayIndexOutOfBoundsException {
         if (pos >= 0 && pos <= this.getSize()) {
            if (pos + 1 >= this.positions.length) {
               Messages.error("Position buffer is invalid! abort");
               throw new ArrayIndexOutOfBoundsException("Position buffer is invalid! abort");
            } else {
               int start = this.positions[pos];
               return this.positions[pos + 1] - start - 1 - this.data[start];
            }
         } else {
            Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
            throw new ArrayIndexOutOfBoundsException("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
         }
      }

      /**
       * Returns one index entry, counted from the first int after the values.
       */
      final int getRecordChangeEntry(int pos, int index) throws ArrayIndexOutOfBoundsException {
         if (pos >= 0 && pos <= this.getSize()) {
            if (pos + 1 >= this.positions.length) {
               Messages.error("Position buffer is invalid! abort");
               throw new ArrayIndexOutOfBoundsException("Position buffer is invalid! abort");
            } else {
               int start = this.positions[pos];
               int valueCount = this.data[start];
               int length = this.positions[pos + 1] - start;
               if (index >= 0 && index <= length - valueCount) {
                  return this.data[start + 1 + valueCount + index];
               } else {
                  Messages.error("change index is invalid! abort");
                  throw new ArrayIndexOutOfBoundsException("change index is invalid! abort");
               }
            }
         } else {
            Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
            throw new ArrayIndexOutOfBoundsException("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
         }
      }

      final MeshVertex.VertexChange getRecord(int pos) {
         return this.readRecord(pos, (MeshVertex.VertexChange)null);
      }

      /**
       * Cuts both arrays to their used length, e.g. size 3 keeps four offsets and positions[3]
       * data ints.
       */
      final void trim() {
         if (this.getSize() >= 0 && this.positions != null) {
            int length = this.getSize() + 1;
            int[] trimmedPositions = new int[length];

            System.arraycopy(this.positions, 0, trimmedPositions, 0, length);
            this.positions = trimmedPositions;
            length = this.positions[this.getSize()];
            int[] trimmedData = new int[length];
            System.arraycopy(this.data, 0, trimmedData, 0, length);
            this.data = trimmedData;
            Messages.debugMsg("Trimed JetResHistory");
         }
      }

      /**
       * Deep copy of the used parts; an empty history yields a new one with null arrays.
       */
      public MeshVertex.ResolutionHistory copyHistory() {
         MeshVertex.ResolutionHistory copy = MeshVertex.this.new ResolutionHistory();
         if (this.size > 0) {
            copy.size = this.size;
            copy.positions = new int[this.size + 1];
            System.arraycopy(this.positions, 0, copy.positions, 0, copy.positions.length);
            copy.data = new int[this.positions[this.getSize()]];
            System.arraycopy(this.data, 0, copy.data, 0, copy.data.length);
         }

         return copy;
      }

      final int[] getPositions() {
         return this.positions;
      }

      final int[] getData() {
         return this.data;
      }

      /**
       * Grows only and keeps the used prefix; it reads positions[size], so positions must already
       * be allocated.
       */
      final void reserveData(int capacity) {
         if (capacity > 0 && (this.data == null || capacity > this.data.length)) {
            Messages.debugMsg("Reallocating history buffer size = " + capacity + " m_positions[" + this.getSize() + "] = " + this.positions[this.getSize()]);
            int[] grown = new int[capacity];
            if (this.data != null && this.data.length > 0) {
               System.arraycopy(this.data, 0, grown, 0, this.positions[this.getSize()]);
            }

            this.data = grown;
         }

      }
   }

   /**
    * One history record: values and indices with their counts; the setters keep the given arrays
    * rather than copying them.
    */
   private class VertexChange implements Serializable {
      private int[] indices = null;
      private int[] values = null;
      private int indexCount = 0;
      private int valueCount = 0;

      final int[] getIndices() {
         return this.indices;
      }

      final int getIndexCount() {
         return this.indexCount;
      }

      void setIndices(int count, int[] indices) {
         this.indexCount = count;
         this.indices = indices;
      }

      final int getValueCount() {
         return this.valueCount;
      }

      final int[] getValues() {
         return this.values;
      }

      void setValues(int count, int[] values) {
         this.valueCount = count;
         this.values = values;
      }

      /**
       * Unlike the setters, returns a copy with its own arrays.
       */
      protected MeshVertex.VertexChange copy() {
         MeshVertex.VertexChange copy = MeshVertex.this.new VertexChange();
         copy.setValues(this.getValueCount(), this.getValues());
         int[] copiedValues = new int[this.getValueCount()];
         System.arraycopy(this.getValues(), 0, copiedValues, 0, copiedValues.length);
         copy.setValues(this.getValueCount(), copiedValues);
         int[] copiedIndices = new int[this.getIndexCount()];
         System.arraycopy(this.getIndices(), 0, copiedIndices, 0, copiedIndices.length);
         copy.setIndices(copiedIndices.length, copiedIndices);
         return copy;
      }

      /**
       * Equal when both counts match and the values and indices agree element by element.
       */
      @Override
      public boolean equals(Object other) {
         if (!(other instanceof MeshVertex.VertexChange)) {
            return false;
         } else {
            MeshVertex.VertexChange change = (MeshVertex.VertexChange)other;
            if (this.getIndexCount() == change.getIndexCount() && this.getValueCount() == change.getValueCount()) {
               int index = 0;

               while(index < this.getValueCount() && this.getValues()[index] == change.getValues()[index]) {
                  ++index;
               }

               if (index != this.getValueCount()) {
                  return false;
               } else {
                  index = 0;

                  while(index < this.getIndexCount() && this.getIndices()[index] == change.getIndices()[index]) {
                     ++index;
                  }

                  return index == this.getIndexCount();
               }
            } else {
               return false;
            }
         }
      }
   }
}
