package com.google.a.a;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * The read and write order must match exactly: b, d, a count and that many strings, flagged g,
 * flagged k, then i.
 */
public final class i implements Externalizable {

  private boolean a;

  private String b = "";

  private boolean c;

  private String d = "";

  private List e = new ArrayList();

  private boolean f;

  private String g = "";

  private boolean h;

  private boolean i = false;

  private boolean j;

  private String k = "";


  public final String a() {
    return b;
  }

  public final String a(final int index) {
    return (String) this.e.get(index);
  }

  public final String b() {
    return d;
  }

  public final int c() {
    return e.size();
  }

  public final String d() {
    return g;
  }

  public final boolean e() {
    return i;
  }

  @Override
  public final void readExternal(final ObjectInput in) throws IOException {
    // Presence flags a, c and h are set on every read, because those values are always in the
    // stream.
    this.b = in.readUTF();
    this.a = true;
    this.d = in.readUTF();
    this.c = true;
    // A zero or negative count reads no strings. Entries are appended to what e already holds.
    int temp =  in.readInt();

    for (int index = 0; index < temp; index++) {
      this.e.add(in.readUTF());
    }

    // optional strings are preceded by a presence flag
    if (in.readBoolean()) {
      this.g = in.readUTF();
      this.f = true;
    }

    if (in.readBoolean()) {
      this.k = in.readUTF();
      this.j = true;
    }
    // i is written unconditionally, and h is never written.
    this.i = in.readBoolean();
    this.h = true;
  }

  @Override
  public final void writeExternal(final ObjectOutput out) throws IOException {
    // writeUTF throws UTFDataFormatException above 65535 encoded bytes.
    out.writeUTF(this.b);
    out.writeUTF(this.d);

    int temp = this.c();
    // For example, two entries give writeInt(2) followed by two writeUTF calls.
    out.writeInt(temp);

    for (int i = 0; i < temp; i++) {
      out.writeUTF((String) this.e.get(i));
    }

    // A false flag writes nothing more for g, which is the layout readExternal expects.
    out.writeBoolean(this.f);

    if (this.f) {
      out.writeUTF(this.g);
    }

    out.writeBoolean(this.j);

    if (this.j) {
      out.writeUTF(this.k);
    }

    out.writeBoolean(this.i);
  }
}
