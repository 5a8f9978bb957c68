/*
 * Splits script source into tokens, one per nextToken call: each scan sets tokenType to an int
 * code and tokenValue to the token's text or literal value, and returns the code. The scanner
 * keeps one character of lookahead in current, and position indexes the next unread character, so
 * peekChar(1) looks one past current. Keywords, literals, identifiers and operators get codes, and
 * most other characters come back as their own char code. Whitespace and line comments are
 * skipped, while block comment markers come back as tokens.
 */
package unnamed;

public class ScriptTokenizer
{
	public int tokenType;
	public Object tokenValue;
	public String toString()
	{
		return tokenValue + ":" + tokenType;
	}
	/**
	 * When true, nextToken returns the previous token again instead of scanning.
	 */
	private boolean pushedBack;
	private static String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static String IDENT_CHARS = LETTERS + "1234567890_";
	/**
	 * Shared buffer for one token's characters; a token longer than 1024 characters throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private char[] tokenBuffer = new char[1024];
	private char[] source;
	/**
	 * Lookahead character: 0 means nothing has been read since setSource, and EOF (-1) means the
	 * source is used up.
	 */
	private int current = 0;
	private static int EOF = -1;
	private int position = 0;
	private int braceDepth = 0;
	private int mark = 0;

	public ScriptTokenizer(String source)
	{
		setSource(source);
	}

	public ScriptTokenizer()
	{
	}

	/**
	 * Resets reading to the start, so the next scanToken reads the first character again.
	 */
	public void setSource(String src)
	{
		source = src.toCharArray();
		position = 0;
		current  = 0;
	}

	private int readChar()
	{
		if (position < source.length)
			return source[position++];
		else
			return EOF;
	}

	private int peekChar(int ofs)
	{
		// With ofs 1 this is source[position], the character right after current, because readChar
		// has already moved position past current.
		int pos = position + ofs - 1;
		if (pos >= source.length)
			return EOF;
		else
			return source[pos];
	}

	public int nextToken()
	{
		if (!pushedBack)
			return scanToken();
		pushedBack = false;
		return tokenType;
	}

	private int scanToken()
	{
		int bufferLen = 0;
		// Loads the first character lazily; after that, each branch leaves current on the
		// character after its token.
		if (current == 0)
		{
			current = readChar();
		}
		tokenValue = null;
		// skip whitespace
		while (current == ' ' || current == '\t' || current == '\n' || current == '\r')
		{
			current = readChar();
		}
		if (current == EOF)
		{
			// Once the source is used up, every further call returns 9301 again, because readChar
			// keeps returning EOF.
			tokenType = 9301; // end of input
		} else
		{
			if (current == ';')
			{
				tokenType = 9300; // end of statement
				current = readChar();
			} else
			{
				if (current == '/')
				{
					// A line comment is skipped up to the line break and the following token is
					// scanned recursively; that inner call sets tokenType, which the final return
					// hands back.
					if (peekChar(1) == '/')
					{
						// line comment: skip the rest of the line
						while (current != EOF && current != '\n' && current != '\r')
						{
							current = readChar();
						}
						scanToken();
					} else
					{
						if (peekChar(1) == '*')
						{
							// Both characters are consumed but the comment's content is not
							// skipped here, so later calls tokenize it as ordinary input.
							tokenType = 10010; // start of block comment
							current = readChar();
							current = readChar();
						} else
						{
							tokenType = 10800;
							current = readChar();
						}
					}
				} else
				{
					if (current == '*' && peekChar(1) == '/')
					{
						tokenType = 10020; // end of block comment
						current = readChar();
						current = readChar();
					} else
					{
						// Either quote can open a string, and the other kind of quote may appear
						// inside it unescaped.
						if (current == '"' || current == '\'')
						{
							int delim = current;
							current = readChar();

							while (current != EOF && current != delim)
							{
								// For a known escape, readChar consumes the character after the
								// backslash and its meaning is stored; for any other, e.g. \x, no
								// case matches, so the backslash is dropped and x is copied on the
								// next pass.
								if (current == '\\')
								{
									switch (peekChar(1))
									{
									case '"':
										tokenBuffer[bufferLen++] = '"';
										readChar();
										break;
									case '\'':
										tokenBuffer[bufferLen++] = '\'';
										readChar();
										break;
									case 'r':
										tokenBuffer[bufferLen++] = '\r';
										readChar();
										break;
									case 'n':
										tokenBuffer[bufferLen++] = '\n';
										readChar();
										break;
									case 't':
										tokenBuffer[bufferLen++] = '\t';
										readChar();
										break;
									case '\\':
										tokenBuffer[bufferLen++] = '\\';
										readChar();
										break;
									}
								} else
								{
									tokenBuffer[bufferLen++] = (char) current;
								}
								current = readChar();
							}
							// An unterminated string ends at EOF and keeps the characters read so
							// far.
							tokenValue = new String(tokenBuffer, 0, bufferLen);
							current = readChar();
							tokenType = 9500; // string literal
						} else
						{
							// Identifiers start with an ASCII letter and continue with letters,
							// digits or underscores.
							if (LETTERS.indexOf(current) >= 0)
							{
								while (IDENT_CHARS.indexOf(current) >= 0)
								{
									tokenBuffer[bufferLen++] = (char) current;
									current = readChar();
								}
								tokenValue = (new String(tokenBuffer, 0,
										bufferLen));

								if (tokenValue.equals("if"))
									tokenType = 9700;
								else
								{
									if (tokenValue.equals("then"))
										tokenType = 9875;
									else
									{
										if (tokenValue.equals("endif"))
											tokenType = 9800;
										else
										{
											if (tokenValue.equals("else"))
												tokenType = 9850;
											else
											{
												if (tokenValue.equals("while"))
													tokenType = 10100;
												else
												{
													if (tokenValue.equals("endwhile"))
														tokenType = 10200;
													else
													{
														if (tokenValue
																.equals("function"))
															tokenType = 9900;
														else
														{
															if (tokenValue
																	.equals("endfunction"))
																tokenType = 10000;
															else
															{
																if (tokenValue
																		.equals("return"))
																	tokenType = 10450;
																else
																{
																	if (tokenValue
																			.equals("for"))
																		tokenType = 10250;
																	else
																	{
																		if (tokenValue
																				.equals("int"))
																			tokenType = 10300;
																		else
																		{
																			if (tokenValue
																					.equals("string"))
																				tokenType = 10400;
																			else
																			{
																				if (tokenValue
																						.equals("var"))
																					tokenType = 10025;
																				else
																				{
																					if (tokenValue
																							.equals("false"))
																					{
																						tokenType = 9100;
																						// true and false share code 9100 with integer
																						// literals; their Boolean value tells them apart.
																						tokenValue = new Boolean(
																								false);
																					} else
																					{
																						if (tokenValue
																								.equals("true"))
																						{
																							tokenType = 9100;
																							tokenValue = new Boolean(
																									true);
																						} else
																						{
																							if (tokenValue
																									.equals("new"))
																							{
																								tokenType = 11910;
																							} else
																							{
																								if (tokenValue
																										.equals("null"))
																								{
																									tokenType = 11930;
																								} else
																								{
																									// Only a '(' or '[' directly after the name marks a
																									// call or an array access; in foo ( the space leaves
																									// current on a blank, so foo is a plain identifier.
																									if (current == '(')
																									{
																										tokenType = 9600; // function call
																									} else
																									{
																										if (current == '[')
																										{
																											tokenType = 9650; // array access
																										} else
																										{
																											tokenType = 9000; // identifier
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							} else
							{
								// Gathers digits and dots: no dot gives an Integer and a dot gives
								// a Float, so 12 yields Integer 12 and 1.5 yields Float 1.5. Input
								// like 1.2.3, or an int past Integer.MAX_VALUE, makes the parse
								// throw NumberFormatException. A sign is never part of the number,
								// because '-' is scanned as its own token.
								if (current >= '0' && current <= '9')
								{
									while ((current >= '0' && current <= '9')
											|| current == '.')
									{
										tokenBuffer[bufferLen++] = (char) current;
										current = readChar();
									}
									String digits = new String(tokenBuffer, 0,
											bufferLen);
									if (digits.indexOf('.') == -1)
									{
										tokenType = 9100;
										tokenValue = new Integer(Integer
												.parseInt(digits));
									} else
									{
										tokenType = 9150;
										tokenValue = Float.valueOf(digits);

									}
								} else
								{
									if (current == '+')
									{
										// For two-character operators, readChar consumes the
										// second character here, and the shared readChar at the
										// end moves current past it.
										if (peekChar(1) == '+')
										{
											readChar();
											tokenType = 11940;
										} else
										{
											tokenType = 10500;
										}
									} else
									{
										if (current == '-')
										{
											if (peekChar(1) == '-')
											{
												readChar();
												tokenType = 11950;
											} else
											{
												tokenType = 10600;
											}
										} else
										{
											if (current == '*')
											{
												tokenType = 10700;
											} else
											{
												if (current == '/')
												{
													tokenType = 10800;
												} else
												{
													if (current == '%')
													{
														tokenType = 10850;
													} else
													{
														if (current == '>')
														{
															if (peekChar(1) == '=')
															{
																readChar();
																tokenType = 11600;
															} else
															{
																tokenType = 11300;
															}
														} else
														{
															if (current == '<')
															{
																if (peekChar(1) == '=')
																{
																	readChar();
																	tokenType = 11700;
																} else
																{
																	tokenType = 11500;
																}
															} else
															{
																if (current == '=')
																{
																	if (peekChar(1) == '=')
																	{
																		readChar();
																		tokenType = 11100;
																	} else
																	{
																		tokenType = 11900;
																	}
																} else
																{
																	if (current == '!')
																	{
																		if (peekChar(1) == '=')
																		{
																			readChar();
																			tokenType = 11200;
																		} else
																		{
																			tokenType = 11800;
																		}
																	} else
																	{
																		// A single | or & matches no rule of its own and
																		// falls through to the char-code case.
																		if (current == '|' && peekChar(1) == '|')
																		{
																			readChar();
																			tokenType = 11000;
																		} else
																		{
																			if (current == '&' && peekChar(1) == '&')
																			{
																				readChar();
																				tokenType = 10900;
																			} else
																			{
																				if (current == '.')
																				{
																					tokenType = 11920;
																				} else
																				{
																					if (current == '}')
																					{
																						tokenType = 10125;
																					} else
																					{
																						switch (current)
																						{
																						case '{':
																							braceDepth++;
																							break;
																						case '}':
																							braceDepth--;
																							break;
																						}
																						// 9200 marks an error token
																						if (tokenType == 9200)
																						{
																							// Reached when the previous token was the error code
																							// 9200; it is returned again without consuming the
																							// character.
																							return tokenType;
																						} else
																						{
																							if (current == 0xFFFF)
																							{
																								tokenType = 9200;
																							} else
																							{
																								// Any other character becomes its own code, e.g. '('
																								// returns 40.
																								tokenType = current;
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
									// Numbers and identifiers skip this step because their loops
									// already left current on the next character.
									current = readChar();
								}
							}
						}
					}
				}
			}
		}
		return tokenType;
	}

}
