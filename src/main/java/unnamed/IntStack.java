/*
 * Integer stack with 20 slots, whatever size is passed. A push onto a full stack is dropped with a
 * message, and a pop from an empty stack returns -10.
 */
package unnamed;

public final class IntStack
{

private int capacity;

public int[] data;
public int top;

public IntStack(final int size)
{
this.top = -1;
capacity = 20;
data = new int[capacity];
}

public final void push(final int n)
{
if (this.top >= this.capacity - 1)System.out.println("堆棧已滿");
else
{
  ++this.top;
  this.data[this.top] = n;
}
}

public final int pop()
{
if (this.top < 0)
{
System.out.println("堆棧已空");
return -10;}
else
{
  final int n = this.data[this.top];
  --this.top;
  return n;}

}

}
