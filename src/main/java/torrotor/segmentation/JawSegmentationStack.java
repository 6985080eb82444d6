/*
 * Growable LIFO stack of integer x, y, z triples, stored in int chunks of 98304 values, which is
 * 32768 triples each. Because the chunk size is a multiple of three, a triple never straddles two
 * chunks. Chunks are kept after popping and reused on later pushes.
 */
package torrotor.segmentation;

import java.util.ArrayList;

public class JawSegmentationStack
{
	ArrayList<int[]> m_stackList=new ArrayList<int[]>();
	/**
	 * Next free slot in the current chunk.
	 */
	int m_stackIndex;
	int m_stackListIndex;
	int[] m_currentStack;
	int m_singleStackSize;
	
	public JawSegmentationStack()
	{
		m_stackIndex=0;
		m_stackListIndex=0;
		m_singleStackSize=32*3*1024;
		m_stackList.add(new int[m_singleStackSize]);
		m_currentStack=m_stackList.get(m_stackListIndex);
		
	}
	
	public void push(int x,int y,int z)
	{
		m_currentStack[m_stackIndex]=x;
		m_stackIndex++;
		m_currentStack[m_stackIndex]=y;
		m_stackIndex++;
		m_currentStack[m_stackIndex]=z;
		m_stackIndex++;
		// When a chunk is full, move to the next one, creating it only if none was kept from
		// earlier pushes.
		if(m_stackIndex==m_singleStackSize)
		{
			m_stackIndex=0;
			m_stackListIndex++;
			if(m_stackListIndex==m_stackList.size())
				m_stackList.add(new int[m_singleStackSize]);
			m_currentStack=m_stackList.get(m_stackListIndex);
		}		
	}
	
	public void pop(JawSegmentationStackXYZ xyz)
	{	
		// Index 0 means the top triple ends the previous chunk, so step back to it before reading.
		if(m_stackIndex==0)
		{
			m_stackIndex=m_singleStackSize;
			m_stackListIndex--;
			m_currentStack=m_stackList.get(m_stackListIndex);
		}
		
		m_stackIndex--;
		xyz.z=m_currentStack[m_stackIndex];
		m_stackIndex--;
		xyz.y=m_currentStack[m_stackIndex];
		m_stackIndex--;
		xyz.x=m_currentStack[m_stackIndex];
		
	}

	public void peek(JawSegmentationStackXYZ xyz)
	{	
		// top entry may sit at the end of the previous chunk
		int[] stack=m_currentStack;
		int index=m_stackIndex;
		if(index==0 && m_stackListIndex>0)
		{
			stack=m_stackList.get(m_stackListIndex-1);
			index=m_singleStackSize;
		}
		xyz.x=stack[index-3];
		xyz.y=stack[index-2];
		xyz.z=stack[index-1];
	}

	public boolean empty()
	{
		// After chunk 0 is filled exactly, the index is 0 but the list index is 1, so the stack is
		// correctly not empty.
		return m_stackIndex==0 && m_stackListIndex==0;
	}

}
