/*
 * Evaluates arithmetic and boolean expressions by rewriting them as SQL and running them on a
 * database held open for the object's life. compute wraps an expression as a one-column select,
 * and evaluate wraps it as a where clause whose truth shows as a returned row. Known variable
 * names become named binds filled from the XML values on each call, and each compiled form is
 * cached by its expression text in hcalc or hexp.
 */
package com.prisavex.basiclibrary;

import com.prisavex.basiclibrary.sql.SqlAdapter;
import com.prisavex.basiclibrary.sql.SqlPlain;

import java.io.Serializable;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class Calculus extends Texts  implements Serializable {
	
	static Calculus instance ;

	SqlAdapter calculator ;
	Hashtable<String,Evaluator> hexp = new Hashtable<String,Evaluator>() ;
	Hashtable<String,Calculator> hcalc = new Hashtable<String,Calculator>() ;
	
	
	public Calculus() {
		// The adapter is opened here and stays open until close is called, shared by every cached
		// statement.
		calculator = new SqlAdapter("H2 sa/null@jdbc:h2:mem:calc") ;
		calculator.open() ;
	}
	
	
	public static Calculus getInstance() {
		if ( instance == null )
			instance = new Calculus() ;
		return instance ;
	}
	
	
	public void setType(String id,String type) {
		calculator.setType(id, type) ;
	}
	
	public void setTypes(XML types) {
		calculator.setTypes(types) ;
	}
	
	public void close() {
		calculator.close() ;
	}
		
	
	public boolean evaluate(String exp,XML values) {
		
		long t = System.currentTimeMillis() ;

		// A new Evaluator registers itself in hexp, so later calls with the same text reuse it.
		Evaluator eval = hexp.get(exp) ;
		if ( eval == null )
			eval = new Evaluator(exp,values) ;
		boolean b = eval.evaluate(values) ;
		
		t = System.currentTimeMillis()-t ;
		if ( t > 10 ) {
			trace("exp="+exp + " time " + t);
		}

		return b ;
		
	}
	
	
	public String compute(String exp,XML values) {
		
		long t = System.currentTimeMillis() ;

		Calculator calc = hcalc.get(exp) ;
		if ( calc == null )
			calc = new Calculator(exp,values) ;
		
		String ret = calc.compute(values) ;
		
		t = System.currentTimeMillis() - t ;
		if ( t > 10 )
			System.err.println("EXP " + exp + " time " + t) ;
		
		return ret ;

	}

	
	public class Calculator {
		
		String exp = null ;
		SqlPlain stmt = null ;
		XML values = null ;
		
		
		String parsed = null ;
		
		
		/**
		 * Only names present in values at first compile become binds; the cached statement keeps
		 * that choice for later calls. With a set, 1+2+a+log(a) becomes a select of 1 + 2 + :a +
		 * log(:a) aliased value.
		 */
		public Calculator(String exp,XML values) {
			
			this.exp = exp ;
			this.values = values ;
			
			StringBuilder sb = new StringBuilder() ;
			sb.append("select   ") ;
			
			Token [] ts = Texts.getTokens(exp) ;
			for ( Token t : ts ){
				
				if ( ! t.isQuoted() )
					t.text = t.text.toLowerCase() ;
					
				// known values become named bind parameters
				if ( t.isName() && values.containsKey(t.text) ) {
					sb.append(":") ;
				}
				sb.append(t.text + " ") ;
			}
			
			sb.append(" as value") ;
			
			parsed = sb.toString().trim() ;
			
			stmt = new SqlPlain( calculator,parsed ) ;
			
			hcalc.put(exp, this) ;
			
		}
		
		public String compute( XML values ) {
 			
			// Each call rebinds from the values passed in and returns the value column of the
			// first row, or a question mark when no row comes back.
			stmt.exec(values) ;
			XML first = stmt.getFirstRow() ;
			if ( first == null ) {
				return "?" ;
			}
			
							
			return first.getValue("value") ;

		}
		
	}

	
	
	public class Evaluator {
		
		String exp = null ;
		SqlPlain statement = null ;
		XML values = null ;
		String parsed = null ;
		
		public Evaluator(String exp,XML values) {
			this.exp = exp.replace("\"","'") ;
			StringBuilder sb = new StringBuilder() ;
			// The expression becomes the where clause of a one-row select, so evaluate returns
			// true exactly when the database finds the condition true for the bound values.
			sb.append("select 1 where ") ;
			Token [] ts = Texts.getTokens(exp) ;
			for ( Token t : ts ){
				
				if ( ! t.isQuoted() )
					t.text = t.text.toLowerCase() ;
					
				if ( t.isQuoted() ) {
					
					t.text = t.text.replace("\"","'") ;
				}

				if ( t.isName() && values.getValue(t.text) != null ) {
					sb.append(":") ;
				}
				sb.append(t.org()) ;
			}
			parsed = sb.toString().trim() ;
			
			statement = new SqlPlain( calculator,parsed ) ;
			// Cached under the caller's expression text, the key evaluate looks up.
			hexp.put(exp, this) ;
		}
		
		public boolean evaluate( XML values  ) {

			statement.exec(values) ;
			XML first = statement.getFirstRow() ;
			if ( first == null ) {
				return false ;
			}
		
			else {
				return true ;
			}
		}
	}


	
	
	public static void main( String [] arg ) {
		
		Program program = new Program() ;

		getInstance() ;
		
		

		String formula = "n+24 *2 * log(n)" ;
		Vector <Double> results = new Vector<Double>() ;
		// n runs from 5 to 9999, giving 9995 timed runs whose nanosecond times are divided into
		// milliseconds.
		for ( double n = 5 ; n < 10000 ; n+=1 ){
			
			program.setValue("n",n) ;
			double t = System.nanoTime() ;
	
			String result = program.compute(formula) ;
			program.setValue("result",Double.parseDouble(result)) ;
			boolean eval = true ;
			t = System.nanoTime()-t ;
			double d = t/1000000 ;
			
			results.addElement(d) ;
			trace("result " + result + " eval·"+eval+" time " + d) ;
		}
		
		
		double tot = 0 ;
		for ( double t : results )
			tot += t ;
		
		tot = tot / results.size() ;
		// The average is in milliseconds, so tsm is the same average in microseconds.
		double tsm = tot * 1000 ;
		trace("avg time " + tot + " tsm " + tsm) ;
		
		trace("program " + program.values ) ;
		
		trace(program.values.getTypes() ) ;
		
		
	}
	
	
	public class Sql {
		
		Statement stmt = null ;
		String exp = null ;
		XML values = null ;
		String tsql = null ;
		
		Vector<String> vbind = new Vector<String>() ;
		
		
		public Sql(String exp,XML values) {
			
			this.exp = exp ;
			this.values = values ;
			
			parse(exp) ;
			
		}
		
		
		public void parse(String exp) {
			
			this.exp = exp.replace("\"","'") ;
			StringBuilder sb = new StringBuilder() ;
	
			Token [] ts = Texts.getTokens(exp) ;
			for ( Token t : ts ){
				
				if ( ! t.isQuoted() )
					t.text = t.text.toLowerCase() ;
					
				if ( t.isQuoted() ) {
					
					t.text = t.text.replace("\"","'") ;
				}

				// Known names become positional question marks, and vbind records them in order so
				// the values can be bound by position.
				if ( t.isName() && values.getValue(t.text) != null ) {
					sb.append(" ? ") ;
					vbind.addElement(t.text) ;
				}
				else 
					sb.append(t.org()) ;
			}
				
			
			
		}
	}

	
}
